/*
 * Holds a serializable paywall trigger with paywall identity, experiment data, per-platform
 * product lists and display settings, plus a derived Android product list.
 */
package com.velnelia.paywall.core.service.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Decoding needs only paywallID and productsOffered; shouldShow is true when absent but can still
 * be decoded as explicit null.
 */
@Serializable
data class PaywallTrigger(
    val paywallID: Int,
    val experimentID: String? = null,
    val paywallTemplateName: String? = null,
    val paywallUUID: String? = null,
    val additionalPaywallFields: JsonObject? = null,
    val experimentInfo: JsonObject? = null,
    val productsOffered: List<String>,
    val productsOfferedAndroid: List<String>? = null,
    val productsOfferedStripe: List<String>? = null,
    val fallbackPaywallName: String? = null,
    val shouldShow: Boolean? = true,
    val resolvedConfig: PaywallResolvedConfig? = null
) {
    /**
     * Reads only the Android list, so a null productsOfferedAndroid gives an empty list even when
     * productsOffered has entries.
     */
    val productIds: List<String>
        get() = productsOfferedAndroid ?: emptyList()
}
