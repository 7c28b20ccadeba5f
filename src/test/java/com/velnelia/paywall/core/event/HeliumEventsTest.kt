/*
 * Presents the onboarding paywall through the shared UI test set-up. It checks that paywall events
 * reach both the per-call listener and the global one, with the expected fields and dictionary
 * form. It covers events built at three places: the download, the presented activity and page,
 * Helium.presentPaywall's already-presented rejection, and the page's dismiss action.
 */
package com.velnelia.paywall.core.event

import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.ui.PaywallUiTestBase
import com.velnelia.paywall.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HeliumEventsTest : PaywallUiTestBase() {

    /**
     * The dictionary form of an event, as built by HeliumEventDictionaryMapper, whose keys the
     * assertions below read.
     */
    private fun dict(event: HeliumEvent) = HeliumEventDictionaryMapper.toDictionary(event)

    @Test
    fun presentedPaywallEventsReachBothListenersWithTheirFieldsAndDictionary() {
        initialize()
        assertEquals("paywallsDownloadSuccess", dict(global.of<PaywallsDownloadSuccess>().single())["type"])

        val listener = Recorder()
        Helium.presentPaywall("onboarding", eventListener = listener)
        // Starts the activity that presentPaywall requested, since Robolectric only records the
        // intent.
        val activity = startPresented(shadowOf(app).nextStartedActivityForResult.intent)
        val webView = renderedPage(activity.window.decorView)
        waitUntil { listener.of<PaywallWebViewRendered>().isNotEmpty() }

        val open = listener.of<PaywallOpen>().single()
        assertEquals(open, global.of<PaywallOpen>().single())
        // The load time varies from run to run, so the dictionary check below takes it from the
        // event itself.
        assertNotNull(open.loadTimeTakenInMs)
        assertEquals(
            mapOf(
                "timestamp" to open.timestamp, "type" to "paywallOpen", "triggerName" to "onboarding",
                "paywallName" to "onboarding_v1", "isSecondTry" to false, "viewType" to "presented",
                "loadTimeTakenInMs" to open.loadTimeTakenInMs, "loadingBudgetInMs" to Helium.config.defaultLoadingBudgetInMs,
                "paywallUnavailableReason" to null,
            ),
            dict(open)
        )
        val rendered = dict(listener.of<PaywallWebViewRendered>().single())
        assertEquals(listOf("paywallWebViewRendered", "onboarding_v1", null), listOf(rendered["type"], rendered["paywallName"], rendered["paywallUnavailableReason"]))

        // Built by Helium.presentPaywall itself, for a paywall already on screen.
        val other = Recorder()
        Helium.presentPaywall("onboarding", eventListener = other)
        val failed = dict(other.of<PaywallOpenFailed>().single())
        assertEquals(
            listOf("paywallOpenFailed", "onboarding", "Paywall has already been presented!", "alreadyPresented"),
            listOf(failed["type"], failed["triggerName"], failed["error"], failed["paywallUnavailableReason"])
        )
        // The failed second open is seen once by the global listener as well as by its own
        // listener.
        assertEquals(1, global.of<PaywallOpenFailed>().size)

        // Built by the page's action wrapper.
        post(webView, "dismiss")
        waitUntil { listener.of<PaywallDismissed>().isNotEmpty() }
        val dismissed = dict(global.of<PaywallDismissed>().single())
        assertEquals(listOf("paywallDismissed", "onboarding", "onboarding_v1", false), listOf(dismissed["type"], dismissed["triggerName"], dismissed["paywallName"], dismissed["dismissAll"]))
    }
}
