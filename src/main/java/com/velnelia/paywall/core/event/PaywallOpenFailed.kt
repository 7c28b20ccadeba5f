/*
 * Sent when a paywall could not be opened, with the error text, the unavailable reason's raw value
 * and, when known, the load time and loading budget.
 */
package com.velnelia.paywall.core.event

data class PaywallOpenFailed(
    override val timestamp: Long,
    override val triggerName: String,
    override val paywallName: String,
    override val isSecondTry: Boolean,
    val loadTimeTakenInMs: Long?,
    val loadingBudgetInMs: Long?,
    val error: String?,
    val paywallUnavailableReason: String?,
) : PaywallContextEvent(timestamp, triggerName, paywallName, isSecondTry)
