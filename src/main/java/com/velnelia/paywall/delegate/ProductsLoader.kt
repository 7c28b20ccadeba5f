package com.velnelia.paywall.delegate

import com.android.billingclient.api.Purchase
import com.velnelia.paywall.core.delegate.HeliumAndroidProduct

/**
 * Loads the Play products paywalls name ("productId:basePlanId:offerId") and answers entitlement
 * questions from the user's Play purchases.
 */
interface ProductsLoader {
    /** Null when the product could not be loaded. */
    suspend fun fetchProduct(productId: String): HeliumAndroidProduct?

    /** The products that loaded, keyed by the requested id. */
    suspend fun fetchProducts(productIds: List<String>): Map<String, HeliumAndroidProduct>

    /** Answers from the cached purchases without asking Play. */
    fun hasEntitlementSync(products: List<String>): Boolean

    suspend fun hasEntitlement(products: List<String>): Boolean

    suspend fun hasAnyEntitlement(): Boolean

    suspend fun hasAnyActiveSubscription(includeNonRenewing: Boolean): Boolean

    /** The latest cached purchase of the product, or null. */
    fun getLatestPurchase(heliumProductId: String): Purchase?
}
