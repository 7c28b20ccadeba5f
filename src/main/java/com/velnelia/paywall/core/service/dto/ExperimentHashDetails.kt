/*
 * Holds a serializable hashing record for experiments. Every field defaults to null, so absent
 * keys still decode.
 */
package com.velnelia.paywall.core.service.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExperimentHashDetails(
    val hashedUserIdBucket1To100: Int? = null,
    val hashedUserId: String? = null,
    val hashMethod: String? = null
)
