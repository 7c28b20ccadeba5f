/*
 * Result of getting a paywall bundle: cached by id, inline HTML with its id, or failure.
 */
package com.velnelia.paywall.core.domain

sealed class PaywallBundle {
    data class Cached(val bundleId: String) : PaywallBundle()
    data class Html(val bundleId: String, val htmlContent: String) : PaywallBundle()
    data object Failed : PaywallBundle()
}
