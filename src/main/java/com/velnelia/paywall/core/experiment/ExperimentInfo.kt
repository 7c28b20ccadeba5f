/*
 * Holds one experiment's details for a paywall trigger and derives an enrollment status from them.
 * The enrolled flag takes priority, then a non-empty experiment id; otherwise the status is
 * unknown.
 */
package com.velnelia.paywall.core.experiment

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

data class ExperimentInfo(
    @Deprecated("Use 'enrolledTrigger' to identify where the user was enrolled, or 'allTriggers' to see all associated triggers.")
    val trigger: String,
    val enrolledTrigger: String?,
    val allTriggers: List<String>?,
    val enrolledAt: String?,
    val isEnrolled: Boolean,
    val experimentName: String?,
    val experimentId: String?,
    val experimentType: String?,
    val experimentVersionId: String?,
    val experimentMetadata: JsonObject?,
    val experimentMetadataDictionary: Map<String, JsonObject>?,
    val startDate: String?,
    val endDate: String?,
    val audienceId: String?,
    val audienceData: JsonElement?,
    val chosenVariantDetails: ExperimentVariantDetails?,
    val hashDetails: ExperimentHashDetails?
) {
    val enrollmentStatus: ExperimentEnrollmentStatus
        get() = when {
            isEnrolled -> ExperimentEnrollmentStatus.activeEnrollment
            // For example, with isEnrolled false and experimentId "" the status falls through to
            // unknown, because isNullOrEmpty treats an empty id like null.
            !experimentId.isNullOrEmpty() -> ExperimentEnrollmentStatus.predictedEnrollment
            else -> ExperimentEnrollmentStatus.unknown
        }
}
