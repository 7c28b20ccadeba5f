/*
 * HeliumPurchaseFlowCoordinator builds this from a billing response code: OK gives Purchased,
 * USER_CANCELED gives Cancelled, and any other code gives Failure.
 */
package com.velnelia.paywall.delegate

import com.android.billingclient.api.Purchase

/**
 * How a Play billing flow ended.
 */
internal sealed class HeliumBillingResult {
    data class Purchased(val purchases: List<Purchase>) : HeliumBillingResult()
    data object Cancelled : HeliumBillingResult()
    data class Failure(val responseCode: Int) : HeliumBillingResult()
}
