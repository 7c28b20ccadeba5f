/*
 * Sealed base of the events tied to one paywall presentation: each carries its trigger, the
 * paywall's name and whether it is the second-try paywall, beside the timestamp.
 */
package com.velnelia.paywall.core.event

sealed class PaywallContextEvent(
    override val timestamp: Long,
    open val triggerName: String,
    open val paywallName: String,
    open val isSecondTry: Boolean,
) : HeliumEvent(timestamp)
