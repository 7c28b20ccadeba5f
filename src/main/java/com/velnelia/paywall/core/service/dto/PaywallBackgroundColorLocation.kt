package com.velnelia.paywall.core.service.dto

import kotlinx.serialization.Serializable

/**
 * Color stop in a gradient background
 */
@Serializable
data class PaywallBackgroundColorLocation(
    val color: String,
    val location: Int
)
