/*
 * A trigger entity found by a lookup, or Failure when there is none.
 */
package com.velnelia.paywall.core.domain

internal sealed class PaywallTriggerEntityResult {
    data class Success(val entity: PaywallTriggerEntity) : PaywallTriggerEntityResult()
    data object Failure : PaywallTriggerEntityResult()
}
