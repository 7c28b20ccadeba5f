/*
 * Keeps the experiment allocations of each user in private SharedPreferences, as one JSON string
 * per user id keyed by experiment id, so they survive a new initialize and a process restart.
 */
package com.velnelia.paywall.core.experiment

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * One recorded allocation: the experiment, the trigger whose paywall opened it, when, and the
 * variant the user was shown.
 */
@Serializable
internal data class ExperimentAllocation(
    val experimentId: String,
    val enrolledTrigger: String,
    val enrolledAt: String,
    val experimentVersionId: String? = null,
    val allocationId: String? = null,
    val allocationIndex: Int? = null,
    val allocationName: String? = null,
)

internal class ExperimentAllocationStorage private constructor(
    private val prefs: SharedPreferences,
) {
    // Unknown keys are skipped, so a blob written with more fields still loads.
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Nothing stored, or a blob that no longer decodes, reads as no allocations.
     */
    fun load(userId: String): Map<String, ExperimentAllocation> {
        val serialized = prefs.getString(KEY_PREFIX + userId, null) ?: return emptyMap()
        return try {
            json.decodeFromString<Map<String, ExperimentAllocation>>(serialized)
        } catch (e: Exception) {
            emptyMap()
        }
    }

    fun save(userId: String, allocations: Map<String, ExperimentAllocation>) {
        prefs.edit { putString(KEY_PREFIX + userId, json.encodeToString(allocations)) }
    }

    fun clear(userId: String) {
        prefs.edit { remove(KEY_PREFIX + userId) }
    }

    companion object {
        private const val PREFS_NAME = "helium_experiment_allocations"
        private const val KEY_PREFIX = "allocations_"

        fun create(context: Context): ExperimentAllocationStorage =
            ExperimentAllocationStorage(
                context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            )
    }
}
