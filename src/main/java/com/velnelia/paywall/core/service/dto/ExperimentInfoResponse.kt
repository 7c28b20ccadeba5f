/*
 * Carries one experiment's details, with its chosen variant and hash details, as a serializable
 * value that keeps the metadata as untyped JSON.
 */
package com.velnelia.paywall.core.service.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * startDate, endDate, audienceId and audienceData have no defaults, so the constructor requires
 * them, even as null.
 */
@Serializable
data class ExperimentInfoResponse(
    val experimentId: String? = null,
    val experimentName: String? = null,
    val experimentType: String? = null,
    val experimentMetadata: JsonObject? = null,
    val experimentVersionId: String? = null,
    val startDate: String?,
    val endDate: String?,
    val audienceId: String?,
    val audienceData: String?,
    val chosenVariantDetails: ExperimentVariantDetails? = null,
    val hashDetails: ExperimentHashDetails? = null
)
