/*
 * Sent when the user dismisses a paywall; dismissAll tells a dismissal of every open paywall from
 * one of this paywall only.
 */
package com.velnelia.paywall.core.event

data class PaywallDismissed(
    override val timestamp: Long,
    override val triggerName: String,
    override val paywallName: String,
    override val isSecondTry: Boolean,
    val dismissAll: Boolean,
) : PaywallContextEvent(timestamp, triggerName, paywallName, isSecondTry)
