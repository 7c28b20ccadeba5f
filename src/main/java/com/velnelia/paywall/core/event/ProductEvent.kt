/*
 * Sealed base that adds a productId to paywall context events and passes the remaining fields up
 * to PaywallContextEvent.
 */
package com.velnelia.paywall.core.event

sealed class ProductEvent(
    override val timestamp: Long,
    override val triggerName: String,
    override val paywallName: String,
    override val isSecondTry: Boolean,
    open val productId: String,
): PaywallContextEvent(timestamp, triggerName, paywallName, isSecondTry) {}
