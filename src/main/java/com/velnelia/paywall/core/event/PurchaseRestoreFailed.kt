package com.velnelia.paywall.core.event

/**
 * Event fired when purchase restoration fails
 * 
 * @property triggerName The trigger that initiated this flow
 * @property paywallName The paywall identifier
 */
public data class PurchaseRestoreFailed(
    override val timestamp: Long,
    override val triggerName: String,
    override val paywallName: String,
    override val isSecondTry: Boolean
) : PaywallContextEvent(timestamp, triggerName, paywallName, isSecondTry)
