package com.velnelia.paywall.core.event

/**
 * Event fired when a purchase button is pressed
 * 
 * @property productId The product identifier
 * @property triggerName The trigger that initiated this flow
 * @property paywallName The paywall identifier
 */
public data class PurchasedPressed(
    override val productId: String,
    override val triggerName: String,
    override val paywallName: String,
    override val timestamp: Long,
    override val isSecondTry: Boolean
) : ProductEvent(timestamp, triggerName, paywallName, isSecondTry, productId)
