/*
 * Holds one logged paywall event: a raw JSON event object plus the config, session, user and
 * attribution identifiers that go with it, in a shape kotlinx.serialization can encode and decode.
 * Each @SerialName repeats its property name, so the JSON keys match the Kotlin names exactly.
 */
package com.velnelia.paywall.core.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Five fields are non-null and must always be supplied. No property has a default, so under the
 * default Json configuration, decoding fails if any key is absent, even a nullable one, and
 * encoding writes null values out explicitly.
 */
@Serializable
data class HeliumPaywallLoggedEvent(
    @SerialName("heliumEvent") val heliumEvent: JsonObject,
    @SerialName("fetchedConfigId") val fetchedConfigId: String,
    @SerialName("timestamp") val timestamp: String,
    @SerialName("isHeliumEvent") val isHeliumEvent: Boolean,
    @SerialName("contextTraits") val contextTraits: Map<String, JsonElement>?,
    @SerialName("experimentID") val experimentID: String?,
    @SerialName("modelID") val modelID: String?,
    @SerialName("paywallID") val paywallID: Int?,
    @SerialName("paywallUUID") val paywallUUID: String?,
    @SerialName("organizationID") val organizationID: String?,
    @SerialName("heliumPersistentID") val heliumPersistentID: String?,
    @SerialName("userId") val userId: String?,
    @SerialName("hasCustomUserId") val hasCustomUserId: Boolean,
    @SerialName("heliumInitializeId") val heliumInitializeId: String?,
    @SerialName("heliumSessionID") val heliumSessionID: String?,
    @SerialName("heliumPaywallSessionId") val heliumPaywallSessionId: String?,
    @SerialName("appAttributionToken") val appAttributionToken: String?,
    @SerialName("appTransactionId") val appTransactionId: String?,
    @SerialName("revenueCatAppUserID") val revenueCatAppUserID: String?,
    @SerialName("isFallback") val isFallback: Boolean?,
    @SerialName("experimentInfo") val experimentInfo: JsonObject?,
    @SerialName("downloadStatus") val downloadStatus: String?,
    @SerialName("additionalFields") val additionalFields: JsonElement?,
    @SerialName("additionalPaywallFields") val additionalPaywallFields: JsonElement?
)
