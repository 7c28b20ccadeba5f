package com.velnelia.paywall.core.service.dto

import kotlinx.serialization.Serializable

/**
 * Background configuration for the paywall
 */
@Serializable
data class PaywallBackgroundConfig(
    val type: String,
    val stops: List<PaywallBackgroundColorLocation>? = null,
    val startPoint: PaywallBackgroundPoint? = null,
    val endPoint: PaywallBackgroundPoint? = null,
    val value: String? = null
)
