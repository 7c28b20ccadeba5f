/*
 * Stores the cached purchase records as one JSON string under a single key in private
 * SharedPreferences. save overwrites the whole map each time. load decodes that string back into
 * the map, and clear removes the key.
 */
package com.velnelia.paywall.delegate

import android.content.Context
import androidx.core.content.edit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * SharedPreferences-backed implementation of [EntitlementsCacheStorage].
 *
 * Serializes the cached records as a single JSON [kotlinx.serialization.json] blob,
 * so reads and writes are one read/write each.
 */
internal class SharedPrefsEntitlementsCacheStorage(context: Context) : EntitlementsCacheStorage {

    private val prefs = context
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Unknown keys are skipped when decoding, so a stored blob that has extra fields still loads.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun save(records: Map<String, List<CachedPurchaseRecord>>) {
        prefs.edit {
            putString(KEY_RECORDS, json.encodeToString(records))
        }
    }

    override fun load(): Map<String, List<CachedPurchaseRecord>> {
        // If nothing has been saved yet, or the key was cleared, this returns an empty map.
        val serialized = prefs.getString(KEY_RECORDS, null) ?: return emptyMap()
        return try {
            // Any decode failure also returns an empty map, and the stored string stays in place
            // until the next save or clear.
            json.decodeFromString(serialized)
        } catch (e: Exception) {
            // Corrupt or schema-incompatible blob — start fresh rather than crash.
            emptyMap()
        }
    }

    override fun clear() {
        prefs.edit { remove(KEY_RECORDS) }
    }

    companion object {
        private const val PREFS_NAME = "helium_entitlements_cache"
        private const val KEY_RECORDS = "cached_records"
    }
}
