package com.velnelia.paywall.core.delegate

/**
 * A product id as paywalls name it, "productId:basePlanId:offerId", split into its parts.
 */
internal data class HeliumProduct(
    val productId: String,
    val basePlanId: String? = null,
    val offerId: String? = null,
)
