package com.velnelia.paywall.delegate

/**
 * Persists the cached purchase records, keyed by Play product type.
 */
internal interface EntitlementsCacheStorage {
    fun save(records: Map<String, List<CachedPurchaseRecord>>)
    fun load(): Map<String, List<CachedPurchaseRecord>>
    fun clear()
}
