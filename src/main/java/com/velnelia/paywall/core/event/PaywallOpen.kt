/*
 * Sent when a paywall opens, with how it is shown, how long the load took against its budget and,
 * when a substitute paywall was chosen, the reason the trigger's own paywall was unavailable.
 */
package com.velnelia.paywall.core.event

data class PaywallOpen(
    override val timestamp: Long,
    override val triggerName: String,
    override val paywallName: String,
    override val isSecondTry: Boolean,
    val viewType: PaywallOpenViewType,
    val loadTimeTakenInMs: Long?,
    val loadingBudgetInMs: Long,
    val paywallUnavailableReason: String?,
) : PaywallContextEvent(timestamp, triggerName, paywallName, isSecondTry)
