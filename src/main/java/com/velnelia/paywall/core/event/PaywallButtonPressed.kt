/*
 * Sent when a call-to-action button of the paywall page is pressed, with the button's name.
 */
package com.velnelia.paywall.core.event

data class PaywallButtonPressed(
    override val timestamp: Long,
    override val triggerName: String,
    override val paywallName: String,
    override val isSecondTry: Boolean,
    val buttonName: String,
) : PaywallContextEvent(timestamp, triggerName, paywallName, isSecondTry)
