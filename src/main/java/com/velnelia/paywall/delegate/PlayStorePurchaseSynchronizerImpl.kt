package com.velnelia.paywall.delegate

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.velnelia.paywall.core.logger.HeliumLogger
import kotlinx.coroutines.CoroutineScope

/**
 * Restores by asking Play which purchases it holds; pending purchases restore nothing. The caller
 * runs both restores on its own scope, so this class launches nothing on the scope it is given.
 */
internal class PlayStorePurchaseSynchronizerImpl(
    private val billingClientManager: BillingClientManager,
    private val logger: HeliumLogger,
    @Suppress("UNUSED_PARAMETER") coroutineScope: CoroutineScope,
) : PlayStorePurchaseSynchronizer {

    override suspend fun restoreSubscription(): Boolean = hasPurchase(BillingClient.ProductType.SUBS)

    override suspend fun restoreInAppProducts(): Boolean = hasPurchase(BillingClient.ProductType.INAPP)

    private suspend fun hasPurchase(productType: String): Boolean {
        val result = billingClientManager.queryPurchases(productType)
        val found = result.purchasesList.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        logger.d("Restore ($productType): ${if (found) "purchase found" else "nothing to restore"}")
        return found
    }
}
