/*
 * ProductEvent with no fields of its own; as a data class it compares by all five properties.
 */
package com.velnelia.paywall.core.event

data class ProductSelected(
    override val productId: String,
    override val triggerName: String,
    override val paywallName: String,
    override val timestamp: Long,
    override val isSecondTry: Boolean
): ProductEvent(timestamp, triggerName, paywallName, isSecondTry, productId) {
}
