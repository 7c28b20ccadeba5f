package com.velnelia.paywall.delegate

import android.app.Activity
import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.velnelia.paywall.SavedHeliumState
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.HeliumConfigStatus
import com.velnelia.paywall.core.HeliumEnvironment
import com.velnelia.paywall.core.HeliumImpl
import com.velnelia.paywall.core.event.HeliumEvent
import com.velnelia.paywall.core.event.HeliumEventListener
import com.velnelia.paywall.core.handler.WebViewMessageHandler
import com.velnelia.paywall.configuredDelegate
import com.velnelia.paywall.goOnline
import com.velnelia.paywall.manager.PaywallLoadParameters
import com.velnelia.paywall.serveConfigApi
import com.velnelia.paywall.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts Helium as a host app does, against the local configuration API: initialize sets up the Play
 * delegate on its activity tracker, with the host's consumable ids.
 */
internal class HeliumSession(consumableIds: Set<String>? = null) {
    val app: Application = RuntimeEnvironment.getApplication()
    val events = CopyOnWriteArrayList<HeliumEvent>()
    private val saved = SavedHeliumState()
    private val server = serveConfigApi()
    val activity: Activity

    init {
        goOnline()
        configuredDelegate = null
        Helium.config.consumableIds = consumableIds
        Helium.initialize(app, "test-api-key", HeliumEnvironment.SANDBOX)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Helium.shared.addHeliumEventListener(HeliumEventListener { events += it })
        waitUntil("download") {
            (Helium.shared.downloadStatus as StateFlow<HeliumConfigStatus>).value == HeliumConfigStatus.DownloadSuccess
        }
    }

    /** Loads the trigger's paywall page as the paywall views do and returns its bridge. */
    fun openPage(trigger: String): Page {
        val manager = (Helium.shared as HeliumImpl).createPaywallManager()
        val webView = manager.loadPaywall(activity, PaywallLoadParameters(trigger, false, false, 5000, null, false))
        activity.setContentView(webView) // attached as in the paywall views, so its posted answers run
        waitUntil("page of $trigger") { shadowOf(webView).lastLoadDataWithBaseURL != null }
        return Page(shadowOf(webView))
    }

    fun close() {
        Helium.config.consumableIds = null
        saved.restore(server)
    }
}

internal class Page(private val webView: org.robolectric.shadows.ShadowWebView) {
    val html: String get() = webView.lastLoadDataWithBaseURL.data

    /** Posts a bridge message as the page script does and returns the answer sent back to it. */
    fun send(type: String, data: String = "{}"): String {
        val id = "m${++count}"
        (webView.getJavascriptInterface(WebViewMessageHandler.BRIDGE_NAME) as WebViewMessageHandler)
            .postMessage("""{"type":"$type","messageId":"$id","data":$data}""")
        waitUntil("answer to $type") { webView.lastEvaluatedJavascript?.contains("'$id'") == true }
        return webView.lastEvaluatedJavascript
    }

    private var count = 0
}

/** Runs a suspending call off the main thread while the main looper keeps turning. */
internal fun <T> io(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    waitUntil("suspending call") { result.isCompleted }
    return runBlocking { result.await() }
}
