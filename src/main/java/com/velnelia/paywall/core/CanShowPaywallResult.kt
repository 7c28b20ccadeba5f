/*
 * Holds whether a paywall can be shown, with optional fallback and unavailability details.
 */
package com.velnelia.paywall.core

import com.velnelia.paywall.core.event.PaywallUnavailableReason

/**
 * Both optional fields default to null when left out.
 */
data class CanShowPaywallResult(
    val canShow: Boolean,
    val isFallback: Boolean? = null,
    val paywallUnavailableReason: PaywallUnavailableReason? = null
)
