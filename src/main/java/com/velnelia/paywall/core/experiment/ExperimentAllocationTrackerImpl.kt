/*
 * Tracks allocations of the current user (the resolved user id) in ExperimentAllocationStorage.
 * The first paywall open of a trigger in an experiment records the allocation and emits
 * UserAllocatedEvent; later opens of any trigger of that experiment record nothing.
 */
package com.velnelia.paywall.core.experiment

import com.velnelia.paywall.core.HeliumIdentityManager
import com.velnelia.paywall.core.event.HeliumEvent
import com.velnelia.paywall.core.event.UserAllocatedEvent
import com.velnelia.paywall.core.utils.DateTimeParser
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

internal class ExperimentAllocationTrackerImpl(
    private val storage: ExperimentAllocationStorage,
    private val onEvent: (HeliumEvent) -> Unit,
    private val getRawExperimentInfo: (String) -> ExperimentInfo?,
    private val dateTimeParser: DateTimeParser = DateTimeParser.create(),
) : ExperimentAllocationTracker {

    private fun userId(): String = HeliumIdentityManager.shared.getResolvedUserId()

    /**
     * A fallback or local paywall (shouldClear) and a trigger without an experiment id record
     * nothing. The event is sent outside the lock, after the allocation is stored.
     */
    override fun trackAllocationIfNeeded(trigger: String, shouldClear: Boolean) {
        if (shouldClear) return
        val experimentInfo = getRawExperimentInfo(trigger) ?: return
        val experimentId = experimentInfo.experimentId
        if (experimentId.isNullOrEmpty()) return

        val now = System.currentTimeMillis()
        val allocation = synchronized(this) {
            val userId = userId()
            val allocations = storage.load(userId)
            if (experimentId in allocations) return
            ExperimentAllocation(
                experimentId = experimentId,
                enrolledTrigger = trigger,
                enrolledAt = dateTimeParser.format(now),
                experimentVersionId = experimentInfo.experimentVersionId,
                allocationId = experimentInfo.chosenVariantDetails?.allocationId,
                allocationIndex = experimentInfo.chosenVariantDetails?.allocationIndex,
                allocationName = experimentInfo.chosenVariantDetails?.allocationName,
            ).also { storage.save(userId, allocations + (experimentId to it)) }
        }

        onEvent(
            UserAllocatedEvent(
                timestamp = now,
                trigger = trigger,
                experimentInfo = experimentInfo.copy(
                    enrolledTrigger = allocation.enrolledTrigger,
                    enrolledAt = allocation.enrolledAt,
                    isEnrolled = true,
                ),
            )
        )
    }

    /**
     * Keyed by experiment id, each value the recorded allocation; an empty object when there is none.
     */
    @Synchronized
    override fun buildAllocationHistoryRequestPayload(): JsonObject =
        JsonObject(storage.load(userId()).mapValues { Json.encodeToJsonElement(it.value) })

    /**
     * Enrollment belongs to the experiment, so a trigger of the same experiment other than the one
     * that opened it reports the enrolling trigger.
     */
    @Synchronized
    override fun getEnrollmentDetails(trigger: String, experimentID: String?): ExperimentEnrollmentDetails {
        val allocation = experimentID?.let { storage.load(userId())[it] }
            ?: return ExperimentEnrollmentDetails(enrolledTrigger = null, enrolledAt = null, isEnrolled = false)
        return ExperimentEnrollmentDetails(
            enrolledTrigger = allocation.enrolledTrigger,
            enrolledAt = allocation.enrolledAt,
            isEnrolled = true,
        )
    }

    /**
     * Allocations are stored, not held in memory, so only clearExperimentAllocations has an effect.
     */
    @Synchronized
    override fun reset(clearExperimentAllocations: Boolean) {
        if (clearExperimentAllocations) storage.clear(userId())
    }
}
