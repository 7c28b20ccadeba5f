/*
 * Bundles the API key, user identity and context, already-held bundle IDs and experiment
 * allocation history into one input value.
 */
package com.velnelia.paywall.core.domain.input

import com.velnelia.paywall.core.identity.model.CodableUserContext
import kotlinx.serialization.json.JsonObject

internal data class RemoteConfigInput(
    val apiKey: String,
    val userId: String,
    val userContext: CodableUserContext,
    val existingBundleIds: List<String>,
    val experimentAllocationHistory: JsonObject,
)
