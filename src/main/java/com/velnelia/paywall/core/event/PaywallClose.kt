/*
 * Sent when a paywall view goes away; it carries only the shared context fields.
 */
package com.velnelia.paywall.core.event

data class PaywallClose(
    override val timestamp: Long,
    override val triggerName: String,
    override val paywallName: String,
    override val isSecondTry: Boolean,
) : PaywallContextEvent(timestamp, triggerName, paywallName, isSecondTry)
