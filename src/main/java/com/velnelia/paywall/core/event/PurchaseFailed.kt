/*
 * ProductEvent that adds a nullable error string, which also takes part in the data class's
 * equality and copy.
 */
package com.velnelia.paywall.core.event

data class PurchaseFailed(
    override val productId: String,
    override val triggerName: String,
    override val paywallName: String,
    override val timestamp: Long,
    override val isSecondTry: Boolean,
    val error: String?
) : ProductEvent(timestamp, triggerName, paywallName, isSecondTry, productId) {
}
