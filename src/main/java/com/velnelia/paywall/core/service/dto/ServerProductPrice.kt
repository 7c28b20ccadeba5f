/*
 * Carries one product's price and subscription fields for kotlinx.serialization, with every field
 * nullable so a partial payload still decodes.
 */
package com.velnelia.paywall.core.service.dto

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so missing keys decode as null instead of failing, and with
 * default settings null values are left out when encoding.
 */
@Serializable
data class ServerProductPrice(
    val id: String? = null,
    val priceId: String? = null,
    val formattedPrice: String? = null,
    val localizedTitle: String? = null,
    val localizedDescription: String? = null,
    val currency: String? = null,
    val value: Double? = null,
    val currencySymbol: String? = null,
    val duration: String? = null,
    val productType: String? = null,
    val subscriptionPeriod: String? = null,
    val subscription: ServerSubscriptionDetail? = null
)
