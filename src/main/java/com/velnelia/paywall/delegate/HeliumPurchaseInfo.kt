package com.velnelia.paywall.delegate

import com.android.billingclient.api.ProductDetails

/**
 * The product, plan and offer of a successful purchase, with the store's token and order id when
 * the store returned them.
 */
data class HeliumPurchaseInfo(
    val productDetails: ProductDetails,
    val basePlanId: String?,
    val offerId: String?,
    val purchaseToken: String?,
    val orderId: String?,
)
