/*
 * Declares the steps that turn a colon-separated product string into a HeliumProduct and check
 * loaded ProductDetails against its base plan and offer. isPerfectMatch checks both the plan and
 * the offer. isCloseMatch is the weaker check on the base plan alone, used when a perfect match is
 * not required.
 */
package com.velnelia.paywall.delegate.mapper

import com.android.billingclient.api.ProductDetails
import com.velnelia.paywall.core.delegate.HeliumProduct

internal interface ProductLoaderMapper {
    /**
     * Parse a Helium product surface ID into a [HeliumProduct].
     * e.g. - "productId:basePlanId:offerId", "productId:basePlanId", or "productId".
     */
    fun getHeliumProduct(productType: String, product: String): HeliumProduct
    /**
     * Extract the base product ID (without plan/offer qualifiers).
     */
    fun getSafeProductId(product: String): String
    /**
     * Check if the product details match the provided basePlanId and offerId.
     */
    fun isPerfectMatch(
        productDetails: ProductDetails,
        basePlanId: String?,
        offerId: String?
    ): Boolean

    /**
     * Check if the product details match the provided basePlanId.
     *
     * @returns true for one-time products; for subscriptions, whether the base plan exists
     */
    fun isCloseMatch(productDetails: ProductDetails, basePlanId: String?): Boolean
}
