/*
 * Completes a purchase with Play: an in-app product listed among the consumable ids is consumed
 * (so it can be bought again), anything else is acknowledged.
 */
package com.velnelia.paywall.delegate

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase

internal class PurchaseAcknowledgerImpl(
    private val billingClientManager: BillingClientManager,
    private val consumableIds: Set<String>?,
) {
    /**
     * Both branches send Play nothing but the purchase token.
     */
    suspend fun execute(purchase: Purchase, purchaseType: String): HeliumAcknowledgementResult {
        // A purchase is consumed only when its type is INAPP and at least one of its product ids
        // is listed. When consumableIds is null or empty, every purchase is acknowledged. For
        // example, a subscription whose id is listed is still acknowledged, not consumed.
        val isConsumable = purchaseType == BillingClient.ProductType.INAPP &&
            purchase.products.any { consumableIds?.contains(it) == true }

        val billingResult = if (isConsumable) {
            billingClientManager.consume(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            )
        } else {
            billingClientManager.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            )
        }

        // Only OK counts as success. Every other response code is returned unchanged inside
        // Failure.
        return if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            HeliumAcknowledgementResult.Success
        } else {
            HeliumAcknowledgementResult.Failure(billingResult.responseCode)
        }
    }
}
