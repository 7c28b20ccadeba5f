/*
 * Result of preparePaywallPresentation: the intent that starts the paywall activity, or why no
 * paywall is shown.
 */
package com.velnelia.paywall.ui

import android.content.Intent

internal sealed class PaywallPresentationResult {
    data class Success(val intent: Intent) : PaywallPresentationResult()

    data class Failure(val reason: PaywallNotShownReason) : PaywallPresentationResult()
}
