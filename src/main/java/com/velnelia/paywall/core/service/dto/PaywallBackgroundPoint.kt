package com.velnelia.paywall.core.service.dto

import kotlinx.serialization.Serializable

/**
 * Start or end point of a gradient background, in coordinates relative to the paywall.
 */
@Serializable
data class PaywallBackgroundPoint(
    val x: Double,
    val y: Double
)
