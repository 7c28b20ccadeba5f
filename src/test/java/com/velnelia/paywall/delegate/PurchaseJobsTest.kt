/*
 * Tests the Play billing delegate end to end through HeliumSession. Each test starts Helium
 * against the local configuration API, opens a paywall page and posts bridge messages as the page
 * script would. It then checks the answer string, the recorded HeliumEvents and the state kept by
 * BillingTestHooks. BillingTestHooks holds the store's side of the purchases: own adds an owned
 * product, and payBillingFlows decides how billing flows end. tearDown closes the session only
 * when a test made one, and it always resets the hooks, so owned products and payment mode do not
 * carry into the next test.
 */
package com.velnelia.paywall.delegate

import android.content.Context
import com.android.billingclient.api.BillingTestHooks
import com.android.billingclient.api.Purchase
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.event.PurchaseCancelled
import com.velnelia.paywall.core.event.PurchaseFailed
import com.velnelia.paywall.core.event.PurchaseRestoreFailed
import com.velnelia.paywall.core.event.PurchaseSucceeded
import com.velnelia.paywall.ui.HeliumDialogActivity
import com.velnelia.paywall.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurchaseJobsTest {
    private lateinit var session: HeliumSession

    @After
    fun tearDown() {
        // A test that fails before creating its session leaves the property unset, and reading it
        // would throw and hide the real failure.
        if (::session.isInitialized) session.close()
        // Clears owned purchases and the billing-flow outcome, which outlive a single test.
        BillingTestHooks.reset()
    }

    @Test
    fun paywallProductsReachThePageWithLocalizedPrices() {
        session = HeliumSession()
        val html = session.openPage("onboarding").html
        // The page embeds the prices as a script assignment, so cutting between the assignment and
        // the closing script tag leaves just the JSON object keyed by product id.
        val prices = html.substringAfter("window.heliumLocalizedPrices = ").substringBefore(";</script>")
        // A subscription key carries its base plan after a colon, while a one-time product such as
        // lifetime_unlock has no suffix.
        assertTrue(prices, prices.contains("\"premium_monthly:monthly-base\":{\"formattedPrice\":\"\$9.99\""))
        // Only checks that some offer is a free trial, without tying it to a product.
        assertTrue(prices, prices.contains("\"paymentMode\":\"freeTrial\""))
        assertTrue(prices, prices.contains("\"lifetime_unlock\":{\"formattedPrice\":\"\$29.99\""))
    }

    @Test
    fun subscribeWhileUnpaidIsCancelledAndAnUnknownProductFails() {
        session = HeliumSession()
        val page = session.openPage("onboarding")
        // A known product runs a billing flow that the unpaid hooks cancel, while an id the store
        // does not list is answered as failed.
        assertTrue(page.send("subscribe", """{"product":"premium_monthly:monthly-base"}""").contains("cancelled"))
        assertTrue(page.send("subscribe", """{"product":"not_in_store"}""").contains("failed"))
        // Events can arrive after the answers, so the test waits for the later failure event
        // before checking both.
        waitUntil("events") { session.events.any { it is PurchaseFailed } }
        assertTrue(session.events.any { it is PurchaseCancelled && it.productId == "premium_monthly:monthly-base" })
        assertTrue(session.events.any { it is PurchaseFailed && it.productId == "not_in_store" })
    }

    @Test
    fun restoreWithNothingOwnedFailsAndShowsTheCustomDialogUnlessDisabled() {
        session = HeliumSession()
        val page = session.openPage("onboarding")
        // Must be set before the restore message so the dialog it starts carries these strings.
        Helium.shared.setCustomRestoreFailedStrings("Nothing found", null, "Close")
        assertTrue(page.send("restore-purchases").contains("failed"))
        // The dialog is started as an activity on the application, so it appears in the shadow
        // application's started-activity queue, and peek leaves it there for the next line to
        // take.
        waitUntil("restore failed dialog") { shadowOf(session.app).peekNextStartedActivity() != null }
        val dialog = shadowOf(session.app).nextStartedActivity
        // The dialog's strings travel as intent extras under these keys.
        assertEquals(HeliumDialogActivity::class.java.name, dialog.component?.className)
        assertEquals("Nothing found", dialog.getStringExtra("helium_dialog_title"))
        assertEquals("Close", dialog.getStringExtra("helium_dialog_close_button_text"))
        waitUntil("restore failed event") { session.events.any { it is PurchaseRestoreFailed } }

        // With the dialog disabled, the same failed restore must start nothing.
        Helium.shared.disableRestoreFailedDialog()
        assertTrue(page.send("restore-purchases").contains("failed"))
        Thread.sleep(200) // the dialog would be started right after the answer
        // The first dialog was already taken from the queue, so null here means no second start.
        assertNull(shadowOf(session.app).nextStartedActivity)
    }

    @Test
    fun ownedPurchasesGrantEntitlementsAndPaidFlowsAreCompletedRestoredAndSynced() {
        // coins_100 is declared consumable, and the owned() check further down relies on its
        // purchase being consumed instead of kept.
        session = HeliumSession(consumableIds = setOf("coins_100"))
        // The suspending checks run through io so the main looper keeps turning while they wait.
        // With nothing owned every answer is false, and a trigger absent from the configuration
        // gives null instead of false.
        assertFalse(io { Helium.shared.hasAnyEntitlement() })
        assertFalse(io { Helium.shared.hasAnyActiveSubscription() })
        assertEquals(false, io { Helium.shared.hasEntitlementForPaywall("onboarding") })
        assertNull(io { Helium.shared.hasEntitlementForPaywall("no_such_trigger") })
        assertEquals(false, Helium.shared.hasEntitlementForPaywallSync("onboarding"))

        // Owning premium_monthly entitles the onboarding paywall but not upgrade, so entitlement
        // is judged per paywall.
        BillingTestHooks.own("premium_monthly")
        assertEquals(true, io { Helium.shared.hasEntitlementForPaywall("onboarding") })
        assertTrue(io { Helium.shared.hasAnyEntitlement() })
        assertTrue(io { Helium.shared.hasAnyActiveSubscription(false) })
        assertEquals(true, Helium.shared.hasEntitlementForPaywallSync("onboarding"))
        assertEquals(false, Helium.shared.hasEntitlementForPaywallSync("upgrade"))
        // A new storage instance over the same application reads back the per-trigger answers, so
        // the checks above also wrote them to persistent storage.
        val persisted = PersistedEntitlementStorageImpl(session.app)
        assertEquals(true, persisted.get("onboarding"))
        assertEquals(false, persisted.get("upgrade"))

        // From here billing flows end as purchased, so the following subscribe messages succeed.
        BillingTestHooks.payBillingFlows(Purchase.PurchaseState.PURCHASED)
        val page = session.openPage("upgrade")
        assertTrue(page.send("subscribe", """{"product":"premium_yearly"}""").contains("purchased"))
        // single fails if the yearly purchase was recorded zero or several times.
        val yearly = BillingTestHooks.owned().single { it.products == listOf("premium_yearly") }
        // The delegate acknowledges a purchased subscription.
        assertTrue(yearly.isAcknowledged)
        waitUntil("purchase event") { session.events.any { it is PurchaseSucceeded } }
        // The event's order id must be the one the store recorded.
        assertEquals(yearly.orderId, session.events.filterIsInstance<PurchaseSucceeded>().single().orderId)

        assertTrue(page.send("subscribe", """{"product":"coins_100"}""").contains("purchased"))
        // The consumable is consumed after purchase, so the store no longer lists it as owned.
        assertTrue(BillingTestHooks.owned().none { it.products == listOf("coins_100") })
        // Restore succeeds now that premium_monthly and premium_yearly are owned.
        assertTrue(page.send("restore-purchases").contains("success"))

        // Synced order ids are kept in this preferences file as one string, so the check is a
        // substring match on the yearly order id.
        val prefs = session.app.getSharedPreferences("com.velnelia.sdk.transactions", Context.MODE_PRIVATE)
        waitUntil("transaction sync") { prefs.getString("syncedTransactionIds", "")!!.contains(yearly.orderId!!) }
    }
}
