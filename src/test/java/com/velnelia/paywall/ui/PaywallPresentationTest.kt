/*
 * Tests presenting paywalls through Helium.presentPaywall and deep links, and the reasons reported
 * when a paywall is not shown. presentPaywall starts HeliumPaywallActivity through the
 * application. The tests take the queued intent, start it with startPresented, then inspect the
 * rendered page, the view background and the recorded events. A not-shown reason reaches the
 * caller's callback either at once, when no activity starts, or from the activity after it loads
 * and closes. One test points the configuration API at a socket that never answers, to check what
 * shows while the download hangs.
 */
package com.velnelia.paywall.ui

import android.graphics.drawable.ColorDrawable
import com.android.billingclient.api.BillingTestHooks
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.HeliumEnvironment
import com.velnelia.paywall.core.HeliumLightDarkMode
import com.velnelia.paywall.core.PaywallPresentationConfig
import com.velnelia.paywall.core.R
import com.velnelia.paywall.core.event.PaywallClose
import com.velnelia.paywall.core.event.PaywallOpen
import com.velnelia.paywall.core.event.PaywallOpenFailed
import com.velnelia.paywall.core.event.PaywallSkipped
import com.velnelia.paywall.core.event.PaywallUnavailableReason
import com.velnelia.paywall.core.event.PaywallWebViewRendered
import com.velnelia.paywall.manager.UiBackground
import com.velnelia.paywall.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PaywallPresentationTest : PaywallUiTestBase() {

    @Test
    fun presentPaywallShowsTheBundleInTheActivityAndHideClosesIt() {
        initialize()
        val listener = Recorder()
        Helium.presentPaywall("onboarding", eventListener = listener)

        // This presentation is started for a result, and its options carry the slide-in-up enter
        // animation.
        val started = shadowOf(app).nextStartedActivityForResult
        assertEquals(R.anim.slide_in_up, started.options.getInt("android:activity.animEnterRes"))
        val activity = startPresented(started.intent)
        val webView = renderedPage(activity.window.decorView)
        val page = shadowOf(webView).lastLoadDataWithBaseURL.data
        // The page holds the paywall's content and the injected context script.
        assertTrue(page.contains("Go Premium") && page.contains("window.heliumContext = {"))
        // Waits until both the per-presentation listener and the global one have the rendered
        // event.
        waitUntil { listener.of<PaywallWebViewRendered>().isNotEmpty() && global.of<PaywallWebViewRendered>().isNotEmpty() }
        assertEquals("onboarding_v1", listener.of<PaywallOpen>().single().paywallName)
        // A rendered paywall has no unavailable reason.
        assertNull(listener.of<PaywallWebViewRendered>().single().paywallUnavailableReason)
        // The light background of the configuration (plain white).
        assertEquals(0xFFFFFFFF.toInt(), ((webView.parent as HeliumPaywallView).background as ColorDrawable).color)

        val second = Recorder()
        var notShown: PaywallNotShownReason? = null
        // A second presentation while one is shown fails at once with ALREADY_PRESENTED. It is
        // reported both as an event to its own listener and as a not-shown reason to its callback.
        Helium.presentPaywall("onboarding", eventListener = second) { notShown = it }
        assertEquals(PaywallUnavailableReason.ALREADY_PRESENTED.rawValue, second.of<PaywallOpenFailed>().single().paywallUnavailableReason)
        assertEquals(PaywallNotShownReason.Error(PaywallUnavailableReason.ALREADY_PRESENTED), notShown)

        // hidePaywall closes the most recent paywall, hideAllPaywalls the rest.
        val newer = startPresented(started.intent)
        Helium.hidePaywall()
        assertEquals(listOf(false, true), listOf(activity.isFinishing, newer.isFinishing))
        Helium.hideAllPaywalls()
        assertTrue(activity.isFinishing)
        // After hideAllPaywalls nothing counts as presented.
        assertFalse(HeliumPaywallActivity.isPaywallPresented)
        // Destroying the controllers lets both activities report their close, so two PaywallClose
        // events arrive.
        controllers.forEach { it.destroy() }
        waitUntil { global.of<PaywallClose>().size == 2 }
    }

    @Test
    fun notShownReasonsReachTheCallerWithoutAnActivityOrFromIt() {
        val reasons = mutableListOf<PaywallNotShownReason>()
        Helium.presentPaywall("onboarding") { reasons += it }
        // Before initialize the caller is told NOT_INITIALIZED, and removeAt(0) both checks the
        // reason and empties the list for the next step.
        assertEquals(PaywallNotShownReason.Error(PaywallUnavailableReason.NOT_INITIALIZED), reasons.removeAt(0))

        initialize()
        Helium.presentPaywall("no_such_trigger") { reasons += it }
        assertEquals(PaywallNotShownReason.Error(PaywallUnavailableReason.TRIGGER_HAS_NO_PAYWALL), reasons.removeAt(0))
        // An unknown trigger fails without any activity being started.
        assertNull(shadowOf(app).nextStartedActivity)

        // Targeting is decided when the paywall loads: the activity reports it and closes.
        Helium.presentPaywall("hidden") { reasons += it }
        val activity = startPresented(shadowOf(app).nextStartedActivity)
        waitUntil { activity.isFinishing }
        // The list holds only TargetingHoldout, so the activity gave exactly one reason.
        assertEquals(listOf(PaywallNotShownReason.TargetingHoldout), reasons)
        // A holdout is reported as skipped, not as a failed open.
        assertEquals("hidden", global.of<PaywallSkipped>().single().triggerName)
    }

    @Test
    fun entitledUserGetsOnEntitledInsteadOfThePaywall() {
        // Owned before initialize, so the entitlement check at presentation time sees it.
        BillingTestHooks.own("premium_monthly")
        initialize()
        var entitled = false
        Helium.presentPaywall(
            "onboarding",
            config = PaywallPresentationConfig(dontShowIfAlreadyEntitled = true),
            onEntitled = { entitled = true },
        )
        // onEntitled has already run when presentPaywall returns, and no activity is queued.
        assertTrue(entitled)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun whileTheDownloadHangsTheShimmerShowsUntilTheBudgetEnds() {
        // A configuration API that takes connections and never answers keeps the download going.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            Helium.config.customApiEndpoint = "http://127.0.0.1:${silent.localPort}/"
            // initialize is called directly instead of through the base helper, because that
            // helper waits for a download success that never comes here.
            Helium.initialize(app, "test-api-key", HeliumEnvironment.SANDBOX)
            val reasons = mutableListOf<PaywallNotShownReason>()
            // The 4000 ms budget bounds how long the activity waits for the download before giving
            // up.
            Helium.presentPaywall("onboarding", config = PaywallPresentationConfig(loadingBudgetInMs = 4000)) { reasons += it }

            val activity = startPresented(shadowOf(app).nextStartedActivity)
            // While the download runs, the activity shows a ShimmerLayout and stays open.
            waitUntil { viewsOf(activity.window.decorView, ShimmerLayout::class.java).isNotEmpty() }
            assertFalse(activity.isFinishing)
            waitUntil { activity.isFinishing }
            // Once the budget ends, the activity finishes and reports PAYWALLS_NOT_DOWNLOAD.
            assertEquals(listOf(PaywallNotShownReason.Error(PaywallUnavailableReason.PAYWALLS_NOT_DOWNLOAD)), reasons)
        }
    }

    @Test
    fun darkOverrideChoosesTheDarkBackground() {
        initialize()
        val view = HeliumPaywallView(app)
        // The override is set after the view exists and still decides its background, so the view
        // reads the mode when asked. With DARK, the onboarding preload background is a linear
        // gradient.
        Helium.shared.setLightDarkModeOverride(HeliumLightDarkMode.DARK)
        assertTrue(view.getBackgroundConfig("onboarding")!!.preload is UiBackground.LinearGradient)
    }

    @Test
    fun testDeepLinksPresentByTriggerOrPaywallUuid() {
        // Deep links are refused before initialize.
        assertFalse(Helium.shared.handleDeepLink("demo://helium-test?trigger=onboarding"))
        initialize()
        assertTrue(Helium.shared.handleDeepLink("demo://helium-test?trigger=onboarding"))
        assertEquals("onboarding", PaywallActivityConfig.fromIntent(shadowOf(app).nextStartedActivity)!!.trigger)
        // puid selects a paywall by uuid, and this one belongs to the onboarding trigger, so the
        // started intent names that trigger.
        assertTrue(Helium.shared.handleDeepLink("demo://helium-test?puid=7f0c2a4e-1b7d-4c55-9e0a-0000000101a1"))
        assertEquals("onboarding", PaywallActivityConfig.fromIntent(shadowOf(app).nextStartedActivity)!!.trigger)
        // A link with an unknown uuid or another host is refused and starts no activity, which the
        // empty queue confirms.
        assertFalse(Helium.shared.handleDeepLink("demo://helium-test?puid=unknown"))
        assertFalse(Helium.shared.handleDeepLink("demo://elsewhere?trigger=onboarding"))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
