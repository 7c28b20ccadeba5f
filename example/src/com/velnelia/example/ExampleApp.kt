/*
 * The example app: an Application that prints every Helium event and names the fallbacks file in
 * its assets, and an Activity that initializes Helium against the API given in its intent, waits
 * for the paywalls download and then presents the "onboarding" paywall.
 */
package com.velnelia.example

import android.app.Application
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.HeliumConfigStatus
import com.velnelia.paywall.core.HeliumEnvironment
import com.velnelia.paywall.core.PaywallPresentationConfig
import com.velnelia.paywall.core.event.HeliumEventListener
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Added before initialize: Helium keeps it and moves it to the SDK instance.
        Helium.shared.addHeliumEventListener(HeliumEventListener { println("[example] event: $it") })
        Helium.config.customFallbacksFileName = "helium-fallbacks.json"
    }
}

class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Helium.config.customApiEndpoint = intent.getStringExtra(EXTRA_API_ENDPOINT)
        Helium.initialize(this, "test-api-key", HeliumEnvironment.SANDBOX)

        lifecycleScope.launch {
            val status = Helium.shared.downloadStatus.first {
                it == HeliumConfigStatus.DownloadSuccess || it == HeliumConfigStatus.DownloadFailure
            }
            val helium = Helium.shared
            println("[example] download: $status, triggers ${helium.fetchedTriggerKeys}, onboarding ${helium.getPaywallInfo("onboarding")}")
            Helium.presentPaywall(
                trigger = "onboarding",
                config = PaywallPresentationConfig(fromActivityContext = this@ExampleActivity),
                onPaywallNotShown = { println("[example] paywall not shown: $it") },
            )
        }
    }

    companion object {
        const val EXTRA_API_ENDPOINT = "apiEndpoint"
    }
}
