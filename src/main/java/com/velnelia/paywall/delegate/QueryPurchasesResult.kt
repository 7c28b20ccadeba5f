package com.velnelia.paywall.delegate

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * Encapsulates the result of querying purchases.
 */
data class QueryPurchasesResult(
    val billingResult: BillingResult?,
    val purchasesList: List<Purchase>,
)
