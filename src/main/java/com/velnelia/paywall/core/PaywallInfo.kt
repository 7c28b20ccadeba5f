/*
 * Carries a paywall template name and whether the paywall should be shown.
 */
package com.velnelia.paywall.core

data class PaywallInfo(
    val paywallTemplateName: String,
    val shouldShow: Boolean
)
