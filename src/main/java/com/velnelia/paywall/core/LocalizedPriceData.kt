package com.velnelia.paywall.core

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless formattedPrice, currency, value and currencySymbol are present; every
 * other field defaults to null when absent, so consumers must handle missing subscription or iap
 * data.
 */
@Serializable
data class LocalizedPriceData(
    val formattedPrice: String,
    val currency: String, // Currency code
    val value: Double, // Numeric price value
    val currencySymbol: String, // Currency symbol
    val localizedTitle: String? = null, // Localized product title
    val localizedDescription: String? = null, // Localized product description
    val locale: String? = null, // Locale
    val decimalSeparator: String? = null, // Decimal separator
    val productType: String? = null, // Product type
    val familyShareable: Boolean? = null, // Family sharing eligibility
    val displayName: String? = null, // Display name
    val description: String? = null, // Description
    val subscription: SubscriptionInfo? = null, // Subscription information
    val iap: IapInfo? = null // In-app purchase information
)
