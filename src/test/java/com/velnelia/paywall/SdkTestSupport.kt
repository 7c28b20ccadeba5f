package com.velnelia.paywall

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.android.billingclient.api.BillingTestHooks
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.HeliumSdkConfig
import com.velnelia.paywall.core.logger.HeliumLogger
import com.velnelia.stubs.configapi.ConfigApiServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Robolectric's default network lacks the internet and validated capabilities: a validated Wi-Fi network, as on a phone. */
fun goOnline() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    with(shadowOf(capabilities)) {
        addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Starts the configuration API replacement and points Helium at it. */
fun serveConfigApi(server: ConfigApiServer = ConfigApiServer()): ConfigApiServer =
    server.start().also { Helium.config.customApiEndpoint = it.baseUrl }

/** Waits up to 20 s for [condition], idling the main looper meanwhile. */
fun waitUntil(what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        assertTrue("$what not met within 20 s", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

private fun configField(name: String) = HeliumSdkConfig::class.java.getDeclaredField(name).apply { isAccessible = true }

/** Helium.config's host delegate, past its lateinit guard: null while none is set. */
var configuredDelegate: Any?
    get() = configField("heliumPaywallDelegate").get(Helium._config)
    set(value) = configField("heliumPaywallDelegate").set(Helium._config, value)

var logLevelExplicitlySet: Boolean
    get() = configField("logLevelExplicitlySet").getBoolean(Helium._config)
    set(value) = configField("logLevelExplicitlySet").setBoolean(Helium._config, value)

/** Helium and its config are process-wide: taken when made, [restore] resets Helium and puts the config back. */
class SavedHeliumState {
    private val delegate = configuredDelegate
    private val levelSet = logLevelExplicitlySet
    private val logger = Helium._config.logger
    private val level = HeliumLogger.stdout.logLevel

    fun restore(server: ConfigApiServer) {
        Helium.resetHelium(clearHeliumEventListeners = true)
        Helium.tearDown()
        server.stop()
        Helium.config.customApiEndpoint = null
        BillingTestHooks.reset()
        configuredDelegate = delegate
        logLevelExplicitlySet = levelSet
        Helium._config.logger = logger
        HeliumLogger.stdout.logLevel = level
    }
}
