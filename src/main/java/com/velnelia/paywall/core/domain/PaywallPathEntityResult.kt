/*
 * Success carries paywall content, and Failure carries no cause.
 */
package com.velnelia.paywall.core.domain

sealed class PaywallPathEntityResult {
    data class Success(val content: PaywallContent): PaywallPathEntityResult()
    data object Failure: PaywallPathEntityResult()
}
