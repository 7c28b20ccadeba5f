/*
 * How the user id was hashed to choose the variant: the bucket 1..100, the hashed id and the
 * method, all optional.
 */
package com.velnelia.paywall.core.experiment

data class ExperimentHashDetails(
    val hashedUserIdBucket1To100: Int?,
    val hashedUserId: String?,
    val hashMethod: String?
)
