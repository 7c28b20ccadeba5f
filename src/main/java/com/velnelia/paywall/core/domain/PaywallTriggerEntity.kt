/*
 * Holds everything resolved for one paywall trigger: ids, template, experiment data, products,
 * background, bundle and display flags.
 */
package com.velnelia.paywall.core.domain

import com.velnelia.paywall.core.LocalizedPriceData
import com.velnelia.paywall.manager.UiBackgroundEntityResult

import kotlinx.serialization.json.JsonObject

internal data class PaywallTriggerEntity(
    val paywallID: Int,
    val trigger: String,
    val templateName: String?,
    val uuid: String?,
    val additionalPaywallFields: JsonObject?,
    val experimentInfo: JsonObject?,
    val products: List<String>,
    val uiBackground: UiBackgroundEntityResult?,
    val bundle: PaywallBundle,
    val shouldShow: Boolean,
    val shouldEnableScroll: Boolean,
    val experimentID: String?,
    val isFallback: Boolean,
    val stripeLocalizedPrices: Map<String, LocalizedPriceData> = emptyMap()
) {
    /**
     * Android products count as present whenever the product list is non-empty. Stripe products
     * count only when localized Stripe prices exist, and there are none by default.
     */
    val hasAndroidProducts: Boolean get() = products.isNotEmpty()
    val hasStripeProducts: Boolean get() = stripeLocalizedPrices.isNotEmpty()
}
