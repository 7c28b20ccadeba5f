/*
 * Holds one experiment variant's allocation details for kotlinx serialization; every field
 * defaults to null, so missing JSON keys still decode.
 */
package com.velnelia.paywall.core.service.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ExperimentVariantDetails(
    val allocationName: String? = null,
    val allocationId: String? = null,
    val allocationIndex: Int? = null,
    val allocationMetadata: JsonObject? = null,
)
