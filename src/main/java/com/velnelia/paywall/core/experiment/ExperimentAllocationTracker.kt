/*
 * Records, once per experiment, that the user was allocated to it when one of its triggers'
 * paywalls opened, answers the enrollment details of a trigger's experiment and gives the recorded
 * allocations as the history sent with the configuration request.
 */
package com.velnelia.paywall.core.experiment

import kotlinx.serialization.json.JsonObject

internal interface ExperimentAllocationTracker {
    /**
     * shouldClear is true when the paywall that opened did not come from the downloaded
     * configuration, so it showed no experiment variant.
     */
    fun trackAllocationIfNeeded(trigger: String, shouldClear: Boolean)

    fun buildAllocationHistoryRequestPayload(): JsonObject

    fun getEnrollmentDetails(trigger: String, experimentID: String?): ExperimentEnrollmentDetails

    fun reset(clearExperimentAllocations: Boolean)
}

/**
 * enrolledTrigger and enrolledAt are null while the user is not enrolled.
 */
internal data class ExperimentEnrollmentDetails(
    val enrolledTrigger: String?,
    val enrolledAt: String?,
    val isEnrolled: Boolean,
)
