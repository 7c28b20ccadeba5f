package com.velnelia.paywall.core.delegate

import com.android.billingclient.api.ProductDetails

/**
 * A loaded Play product together with the base plan and offer chosen for it, which is what a
 * purchase of this product uses.
 */
data class HeliumAndroidProduct(
    val productDetails: ProductDetails,
    val basePlanId: String?,
    val offerId: String?,
)
