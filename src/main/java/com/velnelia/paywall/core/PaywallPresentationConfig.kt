/*
 * Options a host app passes to Helium.presentPaywall. Every field has a default, and the whole set
 * is carried to the paywall activity as a PaywallActivityConfig.
 */
package com.velnelia.paywall.core

import android.content.Context

data class PaywallPresentationConfig(
    /** Activity to start the paywall from; the application context is used when null. */
    val fromActivityContext: Context? = null,
    val presentationStyle: HeliumPresentationStyle = HeliumPresentationStyle.SLIDE_UP,
    /** When true, an entitled user gets onEntitled instead of the paywall. */
    val dontShowIfAlreadyEntitled: Boolean = false,
    /** Null takes Helium.config.defaultLoadingBudgetInMs. */
    val loadingBudgetInMs: Long? = null,
) {
    companion object {
        val default = PaywallPresentationConfig()
    }
}
