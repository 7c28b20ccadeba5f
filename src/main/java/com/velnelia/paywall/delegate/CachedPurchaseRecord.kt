/*
 * Copies a Play Purchase into a serializable record that EntitlementsCache keeps per product type
 * and persists. orderId may be null, and its default lets a stored record without that key still
 * decode.
 */
package com.velnelia.paywall.delegate

import com.android.billingclient.api.Purchase
import kotlinx.serialization.Serializable

/**
 * The part of a Play purchase kept across launches to answer entitlement checks.
 */
@Serializable
internal data class CachedPurchaseRecord(
    val purchaseToken: String,
    val orderId: String? = null,
    val products: List<String>,
    val purchaseState: Int,
    val purchaseTime: Long,
    val isAutoRenewing: Boolean,
) {
    companion object {
        /**
         * EntitlementsCache.update and add call this for each purchase, and both use purchaseToken
         * to replace earlier copies.
         */
        fun from(purchase: Purchase) = CachedPurchaseRecord(
            purchaseToken = purchase.purchaseToken,
            orderId = purchase.orderId,
            products = purchase.products,
            purchaseState = purchase.purchaseState,
            purchaseTime = purchase.purchaseTime,
            isAutoRenewing = purchase.isAutoRenewing,
        )
    }
}
