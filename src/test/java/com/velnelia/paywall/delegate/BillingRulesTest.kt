/*
 * Robolectric tests of the Play Billing layer, run against BillingTestHooks fakes. They check that
 * offer tokens follow the chosen base plan and offer, and which purchases get acknowledged or
 * consumed. They also check that the entitlement cache replaces records per product type and keeps
 * them in storage, and that transaction-history sync writes synced ids to shared preferences
 * pruned by age and count. The session and the hooks are reset after each test.
 */
package com.velnelia.paywall.delegate

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingTestHooks
import com.android.billingclient.api.Purchase
import com.velnelia.paywall.core.HeliumPaywallTransactionStatus
import com.velnelia.paywall.core.transaction.SyncedTransactionData
import com.velnelia.paywall.waitUntil
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BillingRulesTest {
    /**
     * Held so tearDown can close any session a test opened.
     */
    private var session: HeliumSession? = null
    private val billing get() = BillingClientManager.getInstance(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        session?.close()
        BillingTestHooks.reset()
    }

    @Test
    fun offerTokenFollowsBasePlanAndOfferAndTheLoaderPrefersTheLongestFreeTrial() {
        val session = HeliumSession().also { session = it }
        val monthly = io { billing.querySubscriptionProductDetails(listOf("premium_monthly")) }.single()
        val lifetime = io { billing.queryInAppProductDetails(listOf("lifetime_unlock")) }.single()
        val delegate = PlayStorePaywallDelegate(session.activity)
        fun tokenFor(details: com.android.billingclient.api.ProductDetails, plan: String?, offer: String?): String? {
            // The hooks are reset for each call so lastOfferToken reflects only this purchase.
            BillingTestHooks.reset()
            // The fake billing flow ends without paying here, so each purchase comes back
            // Cancelled after the token has been recorded.
            assertEquals(HeliumPaywallTransactionStatus.Cancelled, io { delegate.makePurchase(details, plan, offer) })
            return BillingTestHooks.lastOfferToken()
        }
        assertEquals("premium_monthly/monthly-base/intro-week", tokenFor(monthly, "monthly-base", "intro-week"))
        // The token's form is product/plan/offer. With no plan given, monthly-base is chosen, and
        // with no offer, the base plan's own token is used.
        assertEquals("premium_monthly/monthly-base/intro-week", tokenFor(monthly, null, "intro-week"))
        assertEquals("premium_monthly/monthly-base/null", tokenFor(monthly, "monthly-base", null))
        assertEquals("premium_monthly/monthly-base/null", tokenFor(monthly, null, null))
        // For an in-app product the offer id is ignored, giving onetime/null.
        assertEquals("lifetime_unlock/onetime/null", tokenFor(lifetime, null, "no-such-offer"))
        // An offer the subscription lacks makes the purchase fail rather than fall back.
        assertTrue(io { delegate.makePurchase(monthly, "monthly-base", "no-such-offer") } is HeliumPaywallTransactionStatus.Failed)

        val loader = ProductsLoaderImpl(billing, EntitlementsCache.create(session.app))
        // By the test name, intro-week is the longest free trial on that base plan, so the loader
        // picks it.
        assertEquals("intro-week", io { loader.fetchProduct("premium_monthly:monthly-base") }?.offerId)
    }

    @Test
    fun onlyPurchasedUnacknowledgedPurchasesAreCompletedAndOnlyInAppConsumablesConsumed() {
        val session = HeliumSession().also { session = it }
        val yearly = io { billing.querySubscriptionProductDetails(listOf("premium_yearly")) }.single()

        // A pending purchase is not acknowledged. The next purchase is paid, but
        // acknowledgePurchases = false leaves it unacknowledged too.
        BillingTestHooks.payBillingFlows(Purchase.PurchaseState.PENDING)
        io { PlayStorePaywallDelegate(session.activity).makePurchase(yearly, null, null) }
        BillingTestHooks.payBillingFlows(Purchase.PurchaseState.PURCHASED)
        io { PlayStorePaywallDelegate(session.activity, acknowledgePurchases = false).makePurchase(yearly, null, null) }
        assertEquals(listOf(false, false), BillingTestHooks.owned().map { it.isAcknowledged })

        // premium_monthly is in this set as well, yet it is only acknowledged, because it is
        // executed as SUBS. coins_100 as INAPP is consumed and leaves the owned list.
        val acknowledger = PurchaseAcknowledgerImpl(billing, setOf("premium_monthly", "coins_100"))
        val subscription = BillingTestHooks.own("premium_monthly")
        val coins = BillingTestHooks.own("coins_100")
        assertEquals(HeliumAcknowledgementResult.Success, io { acknowledger.execute(subscription, BillingClient.ProductType.SUBS) })
        assertEquals(HeliumAcknowledgementResult.Success, io { acknowledger.execute(coins, BillingClient.ProductType.INAPP) })
        assertTrue(BillingTestHooks.owned().single { it.purchaseToken == subscription.purchaseToken }.isAcknowledged)
        assertTrue(BillingTestHooks.owned().none { it.purchaseToken == coins.purchaseToken })
        // The consumed coins are no longer owned, so a second execute fails with ITEM_NOT_OWNED.
        assertEquals(
            HeliumAcknowledgementResult.Failure(BillingClient.BillingResponseCode.ITEM_NOT_OWNED),
            io { acknowledger.execute(coins, BillingClient.ProductType.INAPP) },
        )
    }

    @Test
    fun entitlementCacheReplacesOneProductTypeAndKeepsRecordsAcrossLaunches() {
        val app = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        val sub = BillingTestHooks.purchase("premium_monthly", "o-sub", now, Purchase.PurchaseState.PURCHASED)
        val iap = BillingTestHooks.purchase("lifetime_unlock", "o-iap", now, Purchase.PurchaseState.PURCHASED)
        val cache = EntitlementsCache.create(app)
        cache.update(listOf(sub), BillingClient.ProductType.SUBS)
        cache.update(listOf(iap), BillingClient.ProductType.INAPP)
        // Adding the same in-app purchase again leaves two records, so duplicates are not stored
        // twice.
        cache.add(listOf(iap), BillingClient.ProductType.INAPP)
        assertEquals(2, cache.getAllRecords().size)

        // Updating SUBS with an empty list drops the subscription record and leaves the INAPP
        // record as it was.
        cache.update(emptyList(), BillingClient.ProductType.SUBS)
        assertEquals(listOf("o-iap"), cache.getAllRecords().map { it.orderId })
        assertTrue(cache.getAllRecords(BillingClient.ProductType.SUBS).isEmpty())
        assertEquals(listOf(iap), cache.getAll())

        // A new instance reads the records back from storage, but getAll comes back empty, so
        // purchases are held only in memory.
        val relaunched = EntitlementsCache.create(app)
        assertEquals(listOf("o-iap"), relaunched.getAllRecords().map { it.orderId })
        assertTrue(relaunched.getAll().isEmpty())
    }

    @Test
    fun transactionHistoryIsSyncedOnceAndTheSyncedIdsArePrunedByAgeAndCount() {
        val app = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        val day = 24L * 60 * 60 * 1000
        // 1001 seeded ids: GPA.dup, GPA.old (3 years old) and GPA.f0 to GPA.f998, each a minute
        // older than the one before, from 30 days back.
        val seeded = mutableMapOf("GPA.dup" to now - 5 * day, "GPA.old" to now - 3 * 365 * day)
        repeat(999) { seeded["GPA.f$it"] = now - 30 * day - it * 60_000L }
        val prefs = app.getSharedPreferences("com.velnelia.sdk.transactions", Context.MODE_PRIVATE)
        prefs.edit().putString("syncedTransactionIds", Json.encodeToString(SyncedTransactionData(seeded))).commit()
        BillingTestHooks.own(BillingTestHooks.purchase("premium_monthly", "GPA.dup", now - day, Purchase.PurchaseState.PURCHASED))
        BillingTestHooks.own(BillingTestHooks.purchase("lifetime_unlock", "GPA.new", now - 60_000, Purchase.PurchaseState.PURCHASED))
        // Owned purchases: GPA.dup (already synced), GPA.new, and GPA.ancient, which is 3 years
        // old.
        BillingTestHooks.own(BillingTestHooks.purchase("coins_100", "GPA.ancient", now - 3 * 365 * day, Purchase.PurchaseState.PURCHASED))

        // Creating the session starts the history sync, which is awaited by polling until GPA.new
        // is stored.
        session = HeliumSession()
        waitUntil("history sync") { prefs.getString("syncedTransactionIds", "")!!.contains("GPA.new") }
        val ids = Json.decodeFromString<SyncedTransactionData>(prefs.getString("syncedTransactionIds", null)!!).ids
        // 1001 seeded plus GPA.new, minus old, gives 1001. The cap of 1000 then drops the oldest,
        // GPA.f998. GPA.ancient is not kept, and GPA.dup keeps its first sync time.
        assertEquals(1000, ids.size)
        assertEquals(now - 5 * day, ids["GPA.dup"])
        assertTrue("GPA.f0" in ids)
        assertFalse("GPA.f998" in ids || "GPA.old" in ids || "GPA.ancient" in ids)
    }
}
