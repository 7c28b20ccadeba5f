/*
 * Sent when a trigger's paywall is skipped instead of shown. It names only the trigger, so it is
 * not a paywall-context event.
 */
package com.velnelia.paywall.core.event

data class PaywallSkipped(
    val triggerName: String,
    override val timestamp: Long,
) : HeliumEvent(timestamp)
