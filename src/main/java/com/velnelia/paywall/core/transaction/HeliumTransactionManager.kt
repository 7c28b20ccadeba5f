/*
 * Keeps a process-wide record of which Play Billing purchases have already been passed to the sync
 * client, so each purchased order is reported once. Creating the instance registers it as a
 * purchase listener and launches a background scan of existing subscription and in-app purchases.
 * Live updates arrive through onPurchasesUpdated. Both paths drop order IDs already in the map,
 * send the rest through syncWithServer, then record each order ID with its purchase time. The map
 * is pruned by age and size and saved as JSON in SharedPreferences under the mutex, and reloaded
 * when the instance is built.
 */
package com.velnelia.paywall.core.transaction

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.segment.analytics.kotlin.android.Analytics
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.HeliumIdentityManager
import com.velnelia.paywall.core.logger.HeliumLogger
import com.velnelia.paywall.core.utils.DateTimeParser
import com.velnelia.paywall.delegate.BillingClientManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * HeliumTransactionManager manages the synchronization of app store transactions
 * with the Helium backend using Jitsu for analytics tracking.
 *
 * It receives purchase updates from the BillingClientManager and
 * automatically syncs new transactions.
 *
 * Usage:
 * 1. Initialize once: `HeliumTransactionManager.configure(context, billingClientManager)`
 */
internal class HeliumTransactionManager private constructor(
    private val syncClient: TransactionSyncClient,
    private val sharedPreferences: SharedPreferences,
    private val billingClientManager: BillingClientManager,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
) : PurchasesUpdatedListener {

    /**
     * Read from Helium.config on every access rather than captured once at construction.
     */
    private val logger: HeliumLogger
        get() = Helium.config.logger

    /**
     * Guards every read and write of syncedTransactionIds, because listener callbacks and the
     * history scan run as separate coroutines on the IO dispatcher.
     */
    private val mutex = Mutex()
    /**
     * Lets one syncWithServer run at a time, from the check of its orders to their recording.
     */
    private val syncMutex = Mutex()
    /**
     * Maps order ID to purchase time in epoch milliseconds, so pruning ages entries by purchase
     * time, not sync time. It is declared above the init block, so it is loaded from preferences
     * before the history scan starts.
     */
    private var syncedTransactionIds: MutableMap<String, Long> = loadSyncedIds()

    companion object {
        @Volatile
        private var instance: HeliumTransactionManager? = null
        private const val PREFS_NAME = "com.velnelia.sdk.transactions"
        private const val SYNCED_IDS_KEY = "syncedTransactionIds"
        private const val MAX_SYNCED_IDS = 1000
        // Works out to 63,072,000,000 ms; the Long literals keep the multiplication from
        // overflowing Int.
        private const val MAX_TRANSACTION_AGE_MS = 2L * 365L * 24L * 60L * 60L * 1000L // 2 years

        /**
         * Configures the HeliumTransactionManager with Jitsu analytics and BillingClientManager.
         * Only the first call creates the instance.
         */
        fun configure(
            context: Context,
            billingClientManager: BillingClientManager
        ) {
            // Lock-free fast path; @Volatile makes an instance published by another thread visible
            // to this read.
            if (instance != null) {
                return
            }

            synchronized(this) {
                // Checked again inside the lock so two racing callers create only one instance.
                if (instance == null) {
                    // The application context is used so the preferences and analytics client do
                    // not hold on to an Activity.
                    val appContext = context.applicationContext

                    // Initialize Jitsu Analytics
                    val analytics = Analytics(
                        writeKey = "YOUR_JITSU_WRITE_KEY",
                        context = appContext
                    ) {
                        apiHost = "analytics-ingest.example"
                        cdnHost = "analytics-ingest.example"
                        // Lifecycle events are not tracked automatically by this client.
                        trackApplicationLifecycleEvents = false
                    }

                    val syncClient = TransactionSyncClientImpl(analytics, DateTimeParser.create())
                    val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

                    // The constructor runs the init block, so listener registration and the
                    // history scan start while the lock is still held.
                    instance = HeliumTransactionManager(syncClient, prefs, billingClientManager)
                }
            }
        }

        /**
         * Shuts down and resets the manager's static instance.
         */
        internal fun reset() {
            // Cancelling the scope also cancels any sync in flight; a later configure builds a
            // fresh instance that rescans purchase history.
            instance?.shutdown()
            instance = null
        }
    }

    init {
        // Register this instance as a purchase handler with the BillingClientManager
        billingClientManager.registerPurchaseHandler(this)

        // Sync historical transactions
        coroutineScope.launch {
            // Runs on the IO dispatcher; purchases already present in the persisted map are
            // skipped.
            loadAndSyncTransactionHistory()
        }
    }

    /**
     * Implements PurchasesUpdatedListener to receive purchase updates.
     * This is called by BillingClientManager when any purchase events occur.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // A non-OK response or a null list is ignored without logging.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Filter to only purchased items
            val validPurchases = purchases.filter { it.orderId != null && it.purchaseState == Purchase.PurchaseState.PURCHASED }
            if (validPurchases.isNotEmpty()) {
                // The check against already-synced IDs happens in processTransactions under the
                // mutex, so this callback never suspends.
                coroutineScope.launch {
                    processTransactions(validPurchases)
                }
            }
        }
    }

    private suspend fun loadAndSyncTransactionHistory() {
        val newPurchases = mutableListOf<Purchase>()
        // Uses the same cutoff as pruneAndSave, so a purchase whose ID has aged out of the map is
        // not sent again.
        val twoYearsAgo = System.currentTimeMillis() - MAX_TRANSACTION_AGE_MS

        // Check subscriptions
        val subsResult = billingClientManager.queryPurchases(BillingClient.ProductType.SUBS)
        for (purchase in subsResult.purchasesList) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                purchase.purchaseTime >= twoYearsAgo) {
                // Without an order ID a purchase cannot be recorded in the map, so it is skipped.
                val orderId = purchase.orderId ?: continue
                // The lock is held only for each lookup and released before the next purchase is
                // checked.
                if (!mutex.withLock { syncedTransactionIds.containsKey(orderId) }) {
                    newPurchases.add(purchase)
                }
            }
        }

        // Check one-time products
        val inAppResult = billingClientManager.queryPurchases(BillingClient.ProductType.INAPP)
        for (purchase in inAppResult.purchasesList) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                purchase.purchaseTime >= twoYearsAgo) {
                val orderId = purchase.orderId ?: continue
                if (!mutex.withLock { syncedTransactionIds.containsKey(orderId) }) {
                    newPurchases.add(purchase)
                }
            }
        }

        if (newPurchases.isNotEmpty()) {
            syncWithServer(newPurchases)
        }
    }

    private suspend fun processTransactions(purchases: List<Purchase>) {
        // Filtering inside the lock reads the map consistently while syncWithServer may be
        // updating it.
        val recentPurchases = mutex.withLock {
            purchases.filter { purchase ->
                val orderId = purchase.orderId ?: return@filter false
                !syncedTransactionIds.containsKey(orderId)
            }
        }

        if (recentPurchases.isEmpty()) return
        syncWithServer(recentPurchases)
    }

    /**
     * IDs are recorded only after syncTransactions returns; if it throws, nothing is recorded, and
     * the orders can be sent again on a later update or launch scan. One sync runs at a time, and
     * orders that an earlier sync recorded while this one waited are dropped, so an order found by
     * both the launch scan and an update is sent once.
     */
    private suspend fun syncWithServer(purchases: List<Purchase>) = syncMutex.withLock {
        val unsyncedPurchases = mutex.withLock { purchases.filterNot { it.orderId in syncedTransactionIds.keys } }
        if (unsyncedPurchases.isEmpty()) return@withLock

        val storeCountryCode = billingClientManager.getStoreCountryCode()

        // Get the organization ID from the identity manager
        val organizationID = HeliumIdentityManager.shared.getOrganizationId() ?: ""

        // Call the sync client method that uses Jitsu directly
        syncClient.syncTransactions(unsyncedPurchases, storeCountryCode, organizationID)

        // Update synced transaction IDs and save
        mutex.withLock {
            unsyncedPurchases.forEach { purchase ->
                val orderId = purchase.orderId ?: return@forEach
                // An order ID that is already present is overwritten with the same purchase time.
                syncedTransactionIds[orderId] = purchase.purchaseTime
            }
            // Pruning and saving happen under the same lock, so the stored JSON matches the map as
            // just updated.
            pruneAndSave()
        }
    }

    private fun loadSyncedIds(): MutableMap<String, Long> {
        // A missing key means nothing has been saved yet, so the map starts empty.
        val jsonString = sharedPreferences.getString(SYNCED_IDS_KEY, null) ?: return mutableMapOf()
        return try {
            Json.decodeFromString<SyncedTransactionData>(jsonString).ids.toMutableMap()
        } catch (e: Exception) {
            logger.e("Failed to load synced transaction IDs: ${e.message}")
            mutableMapOf()
        }
    }

    private fun pruneAndSave() {
        val twoYearsAgo = System.currentTimeMillis() - MAX_TRANSACTION_AGE_MS

        // Keep only transactions less than 2 years old
        syncedTransactionIds = syncedTransactionIds
            .filterValues { timestamp -> timestamp >= twoYearsAgo }
            .toMutableMap()

        // Enforce size limit by keeping only the most recent transactions
        if (syncedTransactionIds.size > MAX_SYNCED_IDS) {
            // Example: 1,003 entries are sorted newest first and the first 1,000 kept, dropping
            // the three oldest purchase times.
            val sorted = syncedTransactionIds.entries
                .sortedByDescending { it.value }
                .take(MAX_SYNCED_IDS)
            syncedTransactionIds = sorted.associate { it.key to it.value }.toMutableMap()
        }

        // Save to SharedPreferences
        val dataToSave = SyncedTransactionData(ids = syncedTransactionIds)
        // commit = false makes the edit use apply(), which writes in the background without
        // blocking the coroutine.
        sharedPreferences.edit(commit = false) {
            putString(SYNCED_IDS_KEY, Json.encodeToString(dataToSave))
        }
    }

    /**
     * Once its scope is cancelled the instance cannot launch further syncs, which is why reset
     * discards it.
     */
    private fun shutdown() {
        billingClientManager.unregisterPurchaseHandler(this)
        coroutineScope.cancel()
    }
}
