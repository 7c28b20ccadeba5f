/*
 * Why a requested paywall was not shown, as handed to onPaywallNotShown.
 */
package com.velnelia.paywall.ui

import com.velnelia.paywall.core.event.PaywallUnavailableReason

sealed class PaywallNotShownReason {
    /** The user is already entitled (dontShowIfAlreadyEntitled). */
    data object AlreadyEntitled : PaywallNotShownReason()

    /** The paywall's targeting says not to show it to this user. */
    data object TargetingHoldout : PaywallNotShownReason()

    data class Error(val reason: PaywallUnavailableReason) : PaywallNotShownReason()
}
