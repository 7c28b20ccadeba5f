/*
 * Bundles the inputs to loadPaywall: the trigger, retry and embedding flags, a loading time
 * budget, custom traits and an entitlement check.
 */
package com.velnelia.paywall.manager

import kotlinx.serialization.json.JsonElement

data class PaywallLoadParameters(
    val trigger: String,
    val isSecondTry: Boolean,
    val embedded: Boolean,
    val loadingBudgetInMs: Long,
    val customPaywallTraits: Map<String, JsonElement>?,
    val dontShowIfAlreadyEntitled: Boolean,
)
