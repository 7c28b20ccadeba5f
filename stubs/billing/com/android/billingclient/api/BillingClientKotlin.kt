/*
 * Stand-in for Google Play Billing's Kotlin extensions (billing-ktx), not the real library: the
 * four suspend functions this project calls, answered by the stand-in BillingClient.
 */
package com.android.billingclient.api

data class ProductDetailsResult(
    val billingResult: BillingResult,
    val productDetailsList: List<ProductDetails>?,
)

data class PurchasesResult(
    val billingResult: BillingResult,
    val purchasesList: List<Purchase>,
)

data class ConsumeResult(
    val billingResult: BillingResult,
    val purchaseToken: String?,
)

/**
 * Answers at once on the calling thread without ever suspending, unlike the real extension, which
 * suspends until the store's callback arrives. The three functions below do the same.
 */
suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult {
    val result = connectionResult()
    if (result.responseCode != BillingClient.BillingResponseCode.OK) return ProductDetailsResult(result, null)
    return ProductDetailsResult(result, productDetails(params))
}

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult {
    val result = connectionResult()
    if (result.responseCode != BillingClient.BillingResponseCode.OK) return PurchasesResult(result, emptyList())
    return PurchasesResult(result, purchases(params.productType))
}

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    val result = connectionResult()
    if (result.responseCode != BillingClient.BillingResponseCode.OK) return result
    return acknowledge(params.purchaseToken)
}

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult {
    val result = connectionResult()
    if (result.responseCode != BillingClient.BillingResponseCode.OK) return ConsumeResult(result, null)
    return ConsumeResult(consume(params.purchaseToken), params.purchaseToken)
}
