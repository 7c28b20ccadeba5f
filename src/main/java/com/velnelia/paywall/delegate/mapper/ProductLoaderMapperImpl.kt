/*
 * Parses colon-separated product strings according to product type, and checks ProductDetails
 * against a wanted base plan and offer. In-app strings give a product and an optional offer, while
 * subscription strings give a product, a base plan and an offer. The match checks then look those
 * ids up in the offer lists of the details, and formatProductIds rebuilds the colon form.
 */
package com.velnelia.paywall.delegate.mapper

import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.ProductDetails
import com.velnelia.paywall.core.delegate.HeliumProduct

internal class ProductLoaderMapperImpl : ProductLoaderMapper {
    override fun getHeliumProduct(productType: String, product: String): HeliumProduct {
        return if (productType == ProductType.INAPP) {
            mapInApp(product)
        } else {
            mapSubscription(product)
        }
    }

    override fun getSafeProductId(product: String): String {
        // Unlike the map functions, this does not trim, so "gold : p1" gives "gold ".
        return product.split(":").first()
    }

    private fun mapInApp(product: String): HeliumProduct {
        val parts = product
            .split(":")
            .map { it.trim() }
        // Parts past the second are ignored, so "a:b:c" gives product a with offer b.
        return HeliumProduct(
            productId = parts.first(),
            offerId = parts.getOrNull(1),
        )
    }

    private fun mapSubscription(product: String): HeliumProduct {
        val parts = product
            .split(":")
            .map { it.trim() }
        return when (parts.size) {
            1 -> HeliumProduct(
                productId = parts[0],
            )
            2 -> HeliumProduct(
                productId = parts[0],
                basePlanId = parts[1],
            )
            3 -> HeliumProduct(
                productId = parts[0],
                basePlanId = parts[1],
                offerId = parts[2],
            )
            else -> HeliumProduct(
                productId = product,
            )
        }
    }

    override fun isPerfectMatch(
        productDetails: ProductDetails,
        basePlanId: String?,
        offerId: String?
    ): Boolean {
        // When neither id is given, every product type matches, even one that is neither SUBS nor
        // INAPP.
        if (basePlanId == null && offerId == null) {
            return true
        }
        return when (productDetails.productType) {
            ProductType.SUBS -> hasBasePlan(productDetails, basePlanId, offerId)
            ProductType.INAPP -> hasOffer(productDetails, offerId)
            else -> false
        }
    }

    override fun isCloseMatch(productDetails: ProductDetails, basePlanId: String?): Boolean {
        return when (productDetails.productType) {
            ProductType.SUBS -> hasBasePlan(productDetails, basePlanId, null)
            ProductType.INAPP -> true
            else -> false
        }
    }

    private fun hasOffer(
        productDetails: ProductDetails,
        offerId: String?
    ): Boolean {
        if (offerId == null) {
            return true
        }
        // A null offer list counts as no match.
        return productDetails.oneTimePurchaseOfferDetailsList?.any { it.offerId == offerId } == true
    }

    private fun hasBasePlan(
        productDetails: ProductDetails,
        basePlanId: String?,
        offerId: String?
    ): Boolean {
        val matchesBasePlan = if (basePlanId != null) {
            productDetails.subscriptionOfferDetails?.any { it.basePlanId == basePlanId } == true
        } else {
            true
        }

        // When both are given, the offer must belong to the requested base plan.
        val matchesOffer = if (offerId != null) {
            productDetails.subscriptionOfferDetails?.any {
                it.offerId == offerId && (basePlanId == null || it.basePlanId == basePlanId)
            } == true
        } else {
            true
        }

        return matchesBasePlan && matchesOffer
    }

    fun formatProductIds(
        productId: String,
        basePlanId: String?,
        offerId: String?
    ): String {
        // For example ("gold", null, "o1") gives "gold:o1", which mapSubscription would read as
        // base plan o1.
        var result = productId
        basePlanId?.let { result += ":$it" }
        offerId?.let { result += ":$it" }
        return result
    }
}
