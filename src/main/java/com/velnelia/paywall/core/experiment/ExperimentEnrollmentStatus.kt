/*
 * Where a user stands in an experiment: allocated (activeEnrollment), in an experiment the
 * configuration names but not yet allocated (predictedEnrollment), or unknown.
 */
package com.velnelia.paywall.core.experiment

@Suppress("EnumEntryName")
enum class ExperimentEnrollmentStatus {
    activeEnrollment,
    predictedEnrollment,
    unknown,
}
