/*
 * Carries the chosen allocation's name, id, index and metadata, all optional.
 */
package com.velnelia.paywall.core.experiment

import kotlinx.serialization.json.JsonObject

data class ExperimentVariantDetails(
    val allocationName: String?,
    val allocationId: String?,
    val allocationIndex: Int?,
    val allocationMetadata: JsonObject?
)
