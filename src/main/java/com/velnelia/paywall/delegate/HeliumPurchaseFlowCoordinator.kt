/*
 * Turns a Play billing flow into one suspending call: it listens for purchase updates, launches
 * the flow and waits for the update that ends it. A flow that cannot be launched ends at once
 * with the launch's response code.
 */
package com.velnelia.paywall.delegate

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import kotlinx.coroutines.CompletableDeferred

internal class HeliumPurchaseFlowCoordinator {

    suspend fun launchBillingFlow(
        billingClientManager: BillingClientManager,
        activity: Activity,
        params: BillingFlowParams,
    ): HeliumBillingResult {
        val outcome = CompletableDeferred<HeliumBillingResult>()
        // Registered before the launch, so an update delivered right after it is not missed.
        val listener = PurchasesUpdatedListener { billingResult, purchases ->
            outcome.complete(billingResult.toHeliumBillingResult(purchases))
        }
        billingClientManager.registerPurchaseHandler(listener)
        try {
            val launchResult = billingClientManager.launchBillingFlow(activity, params)
            if (launchResult.responseCode != BillingResponseCode.OK) {
                return launchResult.toHeliumBillingResult(null)
            }
            return outcome.await()
        } finally {
            billingClientManager.unregisterPurchaseHandler(listener)
        }
    }

    private fun BillingResult.toHeliumBillingResult(purchases: List<Purchase>?): HeliumBillingResult =
        when (responseCode) {
            BillingResponseCode.OK -> HeliumBillingResult.Purchased(purchases.orEmpty())
            BillingResponseCode.USER_CANCELED -> HeliumBillingResult.Cancelled
            else -> HeliumBillingResult.Failure(responseCode)
        }
}
