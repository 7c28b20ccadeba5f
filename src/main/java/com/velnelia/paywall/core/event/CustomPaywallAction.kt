/*
 * Carries a named custom action and its JSON parameters from a paywall, along with the shared
 * trigger and paywall context fields.
 */
package com.velnelia.paywall.core.event

import kotlinx.serialization.json.JsonObject

data class CustomPaywallAction(
    override val timestamp: Long,
    override val triggerName: String,
    override val paywallName: String,
    override val isSecondTry: Boolean,
    val actionName: String,
    val params: JsonObject,
) : PaywallContextEvent(
    timestamp, triggerName, paywallName, isSecondTry
)
