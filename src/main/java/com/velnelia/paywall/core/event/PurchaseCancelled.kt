/*
 * Same shape as ProductSelected, so only the event's type tells the two apart when handled.
 */
package com.velnelia.paywall.core.event

data class PurchaseCancelled (
    override val productId: String,
    override val triggerName: String,
    override val paywallName: String,
    override val timestamp: Long,
    override val isSecondTry: Boolean
): ProductEvent(timestamp, triggerName, paywallName, isSecondTry, productId) {
}
