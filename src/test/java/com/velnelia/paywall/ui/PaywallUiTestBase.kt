package com.velnelia.paywall.ui

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.velnelia.paywall.SavedHeliumState
import com.velnelia.paywall.configuredDelegate
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.HeliumConfigStatus
import com.velnelia.paywall.core.HeliumEnvironment
import com.velnelia.paywall.core.HeliumLightDarkMode
import com.velnelia.paywall.core.event.HeliumEvent
import com.velnelia.paywall.core.event.PaywallEventHandlers
import com.velnelia.paywall.core.handler.WebViewMessageHandler
import com.velnelia.paywall.goOnline
import com.velnelia.paywall.serveConfigApi
import com.velnelia.paywall.waitUntil
import com.velnelia.stubs.configapi.ConfigApiServer
import kotlinx.coroutines.flow.StateFlow
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CopyOnWriteArrayList

/** Shared set-up of the paywall UI tests: the configuration API replacement and Helium's global state. */
abstract class PaywallUiTestBase {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected lateinit var server: ConfigApiServer
    protected val controllers = mutableListOf<ActivityController<*>>()

    /** Records events; used as the global listener and as a per-presentation listener. */
    class Recorder : PaywallEventHandlers {
        val events = CopyOnWriteArrayList<HeliumEvent>()
        override fun onHeliumEvent(event: HeliumEvent) { events.add(event) }
        inline fun <reified T : HeliumEvent> of(): List<T> = events.filterIsInstance<T>()
    }

    protected val global = Recorder()

    private val saved = SavedHeliumState()

    @Before
    fun startServer() {
        // Helium.config outlives resets: a delegate left by an earlier test would keep initialize from
        // setting up the Play Store delegate and its activity tracker, as in a fresh app.
        configuredDelegate = null
        goOnline()
        server = serveConfigApi()
    }

    @After
    fun resetHelium() {
        HeliumPaywallActivity.finishAll()
        controllers.forEach { runCatching { it.destroy() } }
        Helium.uiMode = HeliumLightDarkMode.SYSTEM
        saved.restore(server)
    }

    protected fun initialize() {
        Helium.initialize(app, "test-api-key", HeliumEnvironment.SANDBOX)
        Helium.shared.addHeliumEventListener(global)
        waitUntil { (Helium.shared.downloadStatus as StateFlow<HeliumConfigStatus>).value == HeliumConfigStatus.DownloadSuccess }
    }

    /** Starts the activity that presentPaywall asked for, as the system would. */
    protected fun startPresented(intent: Intent): HeliumPaywallActivity =
        Robolectric.buildActivity(HeliumPaywallActivity::class.java, intent).also { controllers += it }.setup().get()

    protected fun <T : View> viewsOf(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { viewsOf(view.getChildAt(it), type) }
        else -> emptyList()
    }

    protected fun webViewIn(view: View): CacheWebView? = viewsOf(view, CacheWebView::class.java).firstOrNull()

    /** Waits for the paywall page in the view, then finishes its load as the WebView would. */
    protected fun renderedPage(root: View): CacheWebView {
        waitUntil { webViewIn(root)?.let { shadowOf(it).lastLoadDataWithBaseURL } != null }
        val webView = webViewIn(root)!!
        shadowOf(webView).webViewClient.onPageFinished(webView, "about:blank")
        return webView
    }

    /** Posts a message through the page's "Android" bridge and returns the answer the page gets. */
    protected fun post(webView: CacheWebView, type: String, data: String = "{}", id: String = type): String {
        val bridge = shadowOf(webView).getJavascriptInterface("Android") as WebViewMessageHandler
        bridge.postMessage("""{"type":"$type","messageId":"$id","data":$data}""")
        waitUntil { shadowOf(webView).lastEvaluatedJavascript?.contains("('$id'") == true }
        return shadowOf(webView).lastEvaluatedJavascript
    }
}
