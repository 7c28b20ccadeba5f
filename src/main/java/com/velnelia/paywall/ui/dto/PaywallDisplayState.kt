/*
 * Models the paywall view's display phases, and only Error carries a message.
 */
package com.velnelia.paywall.ui.dto

internal sealed interface PaywallDisplayState {
    object Loading : PaywallDisplayState
    object Success : PaywallDisplayState
    data class Error(val message: String) : PaywallDisplayState
    object Idle : PaywallDisplayState
}
