/*
 * The user's owned Play purchases per product type ("subs", "inapp"). The records are persisted,
 * so entitlement checks can answer at launch before Play has been asked again; the Purchase
 * objects themselves exist only for what was seen since this process started.
 */
package com.velnelia.paywall.delegate

import android.content.Context
import com.android.billingclient.api.Purchase

internal class EntitlementsCache(private val storage: EntitlementsCacheStorage) {

    private val records: MutableMap<String, List<CachedPurchaseRecord>> = storage.load().toMutableMap()
    private val purchases = mutableMapOf<String, List<Purchase>>()

    /** Replaces everything held for the product type with the purchases Play now reports. */
    @Synchronized
    fun update(purchases: List<Purchase>, productType: String) {
        this.purchases[productType] = purchases
        records[productType] = purchases.map { CachedPurchaseRecord.from(it) }
        storage.save(records)
    }

    /** Adds purchases of the product type, replacing earlier copies with the same token. */
    @Synchronized
    fun add(purchases: List<Purchase>, productType: String) {
        val tokens = purchases.map { it.purchaseToken }.toSet()
        this.purchases[productType] =
            this.purchases[productType].orEmpty().filterNot { it.purchaseToken in tokens } + purchases
        records[productType] =
            records[productType].orEmpty().filterNot { it.purchaseToken in tokens } +
                purchases.map { CachedPurchaseRecord.from(it) }
        storage.save(records)
    }

    @Synchronized
    fun getAllRecords(): List<CachedPurchaseRecord> = records.values.flatten()

    @Synchronized
    fun getAllRecords(productType: String): List<CachedPurchaseRecord> = records[productType].orEmpty()

    @Synchronized
    fun getAll(): List<Purchase> = purchases.values.flatten()

    companion object {
        fun create(context: Context): EntitlementsCache =
            EntitlementsCache(SharedPrefsEntitlementsCacheStorage(context))
    }
}
