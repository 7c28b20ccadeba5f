package com.velnelia.paywall.core

import com.velnelia.paywall.core.event.PaywallUnavailableReason

/**
 * Result wrapper that includes both the paywall data and the reason why it's unavailable (if applicable).
 */
internal data class PaywallEntityAndContentResult(
    val entityAndContent: PaywallEntityAndContent?,
    val paywallUnavailableReason: PaywallUnavailableReason?
)
