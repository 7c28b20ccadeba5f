/*
 * Runs the example under Robolectric (`mvn -B -Pexample test`, README). It starts the config API
 * stand-in, launches ExampleActivity pointed at it, opens the paywall activity the SDK starts and
 * posts a message through the page's "Android" bridge as the page's button would, printing the
 * answer the SDK sends back to the page. Then it plays the JavaScript side of the Expo module:
 * initialize with JavaScript handling purchases, present a paywall, answer the purchase request
 * the page's subscribe button causes, and ask for the entitlement.
 */
package com.velnelia.example

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.velnelia.paywall.core.Helium
import com.velnelia.stubs.configapi.ConfigApiServer
import expo.modules.kotlin.AppContext
import expo.modules.paywallsdk.PaywallSdkModule
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleRunner {

    @Test
    fun run() {
        val server = ConfigApiServer().start()
        try {
            val app = RuntimeEnvironment.getApplication()
            giveValidatedNetwork()
            val launch = Intent(app, ExampleActivity::class.java)
                .putExtra(ExampleActivity.EXTRA_API_ENDPOINT, server.baseUrl)
            val host = Robolectric.buildActivity(ExampleActivity::class.java, launch).setup().get()

            val onboarding = openPaywall()
            post(onboarding, "msg-1", "custom-action", """{"actionName":"open_faq","params":{"section":"billing"}}""")
            close(onboarding)
            Helium.resetHelium(clearHeliumEventListeners = true)

            println("[expo-js] --- JavaScript side of the Expo module ---")
            val expo = AppContext(host).apply { registerModule(PaywallSdkModule()) }
            val js = expo.requireNativeModule("PaywallSdk")
            val downloaded = CompletableFuture<Unit>()
            val purchaseRequest = CompletableFuture<Map<String, Any?>>()
            js.addListener("onHeliumPaywallEvent") { event ->
                println("[expo-js] onHeliumPaywallEvent $event")
                if (event["type"] == "paywallsDownloadSuccess") downloaded.complete(Unit)
            }
            js.addListener("onDelegateActionEvent") { request ->
                println("[expo-js] onDelegateActionEvent $request")
                purchaseRequest.complete(request)
            }
            js.call("initialize", "test-api-key", mapOf("javascriptHandlesPurchases" to true, "customApiEndpoint" to server.baseUrl))
            waitFor("paywallsDownloadSuccess") { downloaded.getNow(null) }
            js.call("presentPaywall", "upgrade")
            val upgrade = openPaywall()
            post(upgrade, "msg-2", "subscribe", """{"product":"premium_yearly"}""") {
                waitFor("the purchase request") { purchaseRequest.getNow(null) }
                println("[expo-js] handlePurchaseResult(\"purchased\")")
                js.call("handlePurchaseResult", "purchased")
            }
            close(upgrade)
            val entitlement = js.call("hasEntitlementForPaywall", "upgrade") as CompletableFuture<*>
            println("[expo-js] hasEntitlementForPaywall(\"upgrade\") -> ${entitlement.get(10, TimeUnit.SECONDS)}")
            expo.destroy()
        } finally {
            Helium.resetHelium(clearHeliumEventListeners = true)
            server.stop()
        }
    }

    /** A phone's Wi-Fi: Robolectric's default network is not validated, which the SDK reads as offline. */
    private fun giveValidatedNetwork() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Creates the paywall activity the SDK asked to start; Robolectric records the intent only. */
    private fun openPaywall(): ActivityController<out Activity> {
        val intent = waitFor("the paywall activity") {
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        }
        val paywallClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        println("[example] SDK started ${paywallClass.simpleName}")
        return Robolectric.buildActivity(paywallClass, intent).setup()
    }

    /** Posts one message through the page's "Android" bridge and prints the page's answer. */
    private fun post(
        paywall: ActivityController<out Activity>, messageId: String, type: String, data: String,
        meanwhile: () -> Unit = {},
    ) {
        val webView = waitFor("the paywall WebView") { paywall.get().window.decorView.findWebView() }
        val bridge = checkNotNull(shadowOf(webView).getJavascriptInterface("Android")) { "no Android bridge" }
        val message = """{"type":"$type","messageId":"$messageId","data":$data}"""
        println("[example] page posts $message")
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message)
        meanwhile()
        val answer = waitFor("the answer to $messageId") {
            shadowOf(webView).lastEvaluatedJavascript?.takeIf { "'$messageId'" in it }
        }
        println("[example] page receives $answer")
    }

    private fun close(paywall: ActivityController<out Activity>) {
        Helium.hidePaywall()
        paywall.pause().stop().destroy()
    }

    private fun View.findWebView(): WebView? = when (this) {
        is WebView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findWebView() }
        else -> null
    }

    /** Runs the main looper until [probe] answers, for at most 10 s. */
    private fun <T> waitFor(what: String, probe: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
}
