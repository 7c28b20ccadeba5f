/*
 * Tests how a presented paywall answers each bridge message its page can post. presentOnboarding
 * initializes Helium, presents the onboarding trigger and starts the activity it asked for.
 * renderedPage then finds the page's CacheWebView, and post sends a JSON message and returns the
 * script evaluated back for that message id. Each step checks the answer's status and, where a
 * message has a side effect, the event on the global recorder, a started activity or the activity
 * finishing. The messages share one page, so their order matters: dismiss-all comes last because
 * it finishes the activity.
 */
package com.velnelia.paywall.ui

import android.content.Intent
import android.widget.TextView
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.R
import com.velnelia.paywall.core.event.CustomPaywallAction
import com.velnelia.paywall.core.event.PaywallButtonPressed
import com.velnelia.paywall.core.event.PaywallClose
import com.velnelia.paywall.core.event.PaywallDismissed
import com.velnelia.paywall.core.event.PaywallOpen
import com.velnelia.paywall.core.event.PaywallOpenFailed
import com.velnelia.paywall.core.event.PaywallUnavailableReason
import com.velnelia.paywall.core.event.PurchaseCancelled
import com.velnelia.paywall.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaywallPageMessagesTest : PaywallUiTestBase() {

    private fun presentOnboarding(): HeliumPaywallActivity {
        initialize()
        Helium.presentPaywall("onboarding")
        // presentPaywall only asks for an activity, so the test takes that intent from the
        // application's queue and starts it.
        return startPresented(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun eachPageMessageDoesItsActionAndAnswersThePage() {
        val activity = presentOnboarding()
        // Set before the restore below so the dialog shows this title.
        Helium.shared.setCustomRestoreFailedStrings("Nothing to restore", null, null)
        val page = renderedPage(activity.window.decorView)

        // Selecting a product makes it the one a later subscribe without data buys, as the
        // PurchaseCancelled check shows.
        assertTrue(post(page, "select-product", """{"productId":"lifetime_unlock"}""")
            .contains("""{"status":"success","selectedProduct":"lifetime_unlock"}"""))
        // The unpaid store cancels every billing flow.
        assertTrue(post(page, "subscribe").contains(""""status":"cancelled""""))
        // subscribe carried no product, so the cancelled product is the one selected before.
        assertEquals("lifetime_unlock", global.of<PurchaseCancelled>().single().productId)

        assertTrue(post(page, "restore-purchases").contains(""""status":"failed""""))
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        // The dialog is built from its queued intent so its views can be read and clicked.
        val dialog = Robolectric.buildActivity(HeliumDialogActivity::class.java, shadowOf(app).nextStartedActivity)
            .also { controllers += it }.setup().get()
        assertEquals("Nothing to restore", dialog.findViewById<TextView>(R.id.dialog_title)!!.text)
        // The dialog's button finishes it.
        dialog.findViewById<TextView>(R.id.dialog_button)!!.performClick()
        assertTrue(dialog.isFinishing)

        assertTrue(post(page, "cta-pressed", """{"componentName":"continue_button"}""").contains("success"))
        assertEquals("continue_button", global.of<PaywallButtonPressed>().single().buttonName)

        // A link target is opened with an ACTION_VIEW intent whose data is the target.
        assertTrue(post(page, "navigate", """{"target":"https://example.com/terms"}""").contains("success"))
        shadowOf(app).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://example.com/terms", it.dataString) }
        // A link that no installed app opens is answered with an error.
        shadowOf(app).checkActivities(true)
        // checkActivities makes the shadow application refuse intents that no activity resolves,
        // so this start fails and the page gets an error. A separate id keeps the wait from
        // matching the earlier navigate answer.
        assertTrue(post(page, "navigate", """{"target":"no-such-scheme:terms"}""", id = "no-app").contains(""""status":"error""""))

        assertTrue(post(page, "custom-action", """{"actionName":"open_faq","params":{"section":"billing"}}""").contains("success"))
        assertEquals("open_faq", global.of<CustomPaywallAction>().single().actionName)
        // Without params the action is refused and sends no event, so the count stays at one.
        assertTrue(post(page, "custom-action", """{"actionName":"open_faq"}""", id = "no-params")
            .contains(""""status":"error","message":"Missing actionName or params""""))
        assertEquals(1, global.of<CustomPaywallAction>().size)
        // An unrecognized type still gets an answer, carrying this message.
        assertTrue(post(page, "mystery").contains("Unknown message type"))

        // dismiss-all finishes the activity and flags the dismissal as dismissAll.
        assertTrue(post(page, "dismiss-all").contains("success"))
        waitUntil { activity.isFinishing }
        assertTrue(global.of<PaywallDismissed>().single().dismissAll)
    }

    @Test
    fun secondaryPaywallReplacesTheFirstAsSecondTry() {
        val activity = presentOnboarding()
        val first = renderedPage(activity.window.decorView)

        // An unknown uuid opens no secondary paywall. The failure is reported under the trigger
        // name with a _second_try suffix and the SECOND_TRY_NO_MATCH reason, and the answer itself
        // is not checked.
        post(first, "show-secondary-paywall", """{"uuid":"no-such-uuid"}""", id = "unknown")
        global.of<PaywallOpenFailed>().single().let {
            assertEquals("onboarding_second_try", it.triggerName)
            assertEquals(PaywallUnavailableReason.SECOND_TRY_NO_MATCH.rawValue, it.paywallUnavailableReason)
        }

        // This uuid matches a paywall in the served configuration, so a second-try paywall opens.
        post(first, "show-secondary-paywall", """{"uuid":"7f0c2a4e-1b7d-4c55-9e0a-0000000101a1"}""", id = "known")
        waitUntil { global.of<PaywallOpen>().any { it.isSecondTry } }
        // The first paywall's close is reported once, as not a second try.
        assertEquals(listOf(false), global.of<PaywallClose>().map { it.isSecondTry })
        // The second view replaces the first in the activity instead of stacking on it.
        assertEquals(1, viewsOf(activity.window.decorView, HeliumPaywallView::class.java).size)
        val second = renderedPage(activity.window.decorView)
        // The page is a new CacheWebView, not the first one reloaded.
        assertNotSame(first, second)

        // Dismissing the second try finishes the whole activity, and the dismissal is flagged as a
        // second try.
        post(second, "dismiss")
        waitUntil { activity.isFinishing }
        assertTrue(global.of<PaywallDismissed>().single().isSecondTry)
    }
}
