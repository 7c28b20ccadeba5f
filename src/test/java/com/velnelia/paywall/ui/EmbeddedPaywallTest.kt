/*
 * Tests paywalls hosted in the app's own UI instead of in HeliumPaywallActivity. One case is
 * HeliumPaywallView placed in a host layout, the other is HeliumPaywallFragment added to a host's
 * fragment manager. Each test relies on PaywallUiTestBase: initialize waits for the configuration
 * download, and host controllers go into controllers so the base destroys them after the test.
 * Before any event is checked, renderedPage waits for the page and finishes its load.
 */
package com.velnelia.paywall.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingTestHooks
import com.velnelia.paywall.core.delegate.HeliumNavigationCommand
import com.velnelia.paywall.core.event.PaywallDismissed
import com.velnelia.paywall.core.event.PaywallOpen
import com.velnelia.paywall.core.event.PaywallOpenFailed
import com.velnelia.paywall.core.event.PaywallOpenViewType
import com.velnelia.paywall.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmbeddedPaywallTest : PaywallUiTestBase() {

    @Test
    fun paywallViewInAHostLayoutShowsThePaywallAndBackDismissesIt() {
        initialize()
        val host = Robolectric.buildActivity(ComponentActivity::class.java).also { controllers += it }.setup().get()
        val view = HeliumPaywallView(host)
        host.setContentView(view)
        val listener = Recorder()
        // This view's events go to this listener, which the assertions read instead of the global
        // recorder.
        view.setPaywallEventHandlers(listener)
        val commands = mutableListOf<HeliumNavigationCommand>()
        // The callback collects navigation commands, and a dismissal by back is expected to send
        // none.
        view.loadPaywall("onboarding", { commands += it })

        renderedPage(view)
        assertEquals(PaywallOpenViewType.EMBEDDED, listener.of<PaywallOpen>().single().viewType)
        // Back dismisses the embedded paywall, and the dismissal event carries the trigger name.
        view.onBackPressed()
        assertEquals("onboarding", listener.of<PaywallDismissed>().single().triggerName)
        assertEquals(emptyList<HeliumNavigationCommand>(), commands)

        // A failed load in the same view names no paywall, not the one loaded before it.
        view.loadPaywall("no_such_trigger", { commands += it })
        // The failure is reported asynchronously, so the test waits for it before reading it.
        waitUntil { listener.of<PaywallOpenFailed>().isNotEmpty() }
        assertEquals("", listener.of<PaywallOpenFailed>().single().paywallName)
    }

    @Test
    fun entitledUserIsSentBackOnTheMainThread() {
        // Owned before initialize, so the entitlement check finds it and, with
        // dontShowIfAlreadyEntitled, the view calls back instead of showing the page.
        BillingTestHooks.own("premium_monthly")
        initialize()
        val host = Robolectric.buildActivity(ComponentActivity::class.java).also { controllers += it }.setup().get()
        val view = HeliumPaywallView(host)
        host.setContentView(view)
        val onMainThread = mutableListOf<Boolean>()
        // The callback records whether it ran on the main looper, and a list holding a single true
        // proves one call on the main thread.
        view.loadPaywall("onboarding", { onMainThread += Looper.myLooper() == Looper.getMainLooper() }, dontShowIfAlreadyEntitled = true)
        waitUntil { onMainThread.isNotEmpty() }
        assertEquals(listOf(true), onMainThread)
    }

    @Test
    fun fragmentShowsThePaywallBackPopsItAndHiddenTriggersGetNoFragment() {
        initialize()
        // newInstance returns null for the hidden trigger, so no fragment is made for it.
        assertNull(HeliumPaywallFragment.newInstance("hidden"))
        val host = Robolectric.buildActivity(FragmentActivity::class.java).also { controllers += it }.setup().get()
        host.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, HeliumPaywallFragment.newInstance("onboarding")!!)
            .addToBackStack(null)
            .commit()
        // Runs the pending commit so the fragment's view exists before the page is searched for.
        shadowOf(Looper.getMainLooper()).idle()

        renderedPage(host.window.decorView)
        // Back goes through the dispatcher, which pops the back-stack entry added with the
        // fragment.
        host.onBackPressedDispatcher.onBackPressed()
        waitUntil { host.supportFragmentManager.fragments.isEmpty() }
        // The fragment was given no listener, so its dismissal is checked on the global recorder.
        assertEquals("onboarding", global.of<PaywallDismissed>().single().triggerName)
    }
}
