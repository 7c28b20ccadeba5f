/*
 * Bundles the API key, user id, user context and existing bundle ids into one serializable
 * request.
 */
package com.velnelia.paywall.core.service.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * No field has a default, so decoding JSON that lacks any of these keys fails.
 */
@Serializable
data class InitializeSDKApiRequest(
  val apiKey: String,
  val userId: String,
  val userContext: Map<String, JsonElement>,
  val existingBundleIds: List<String>,
)
