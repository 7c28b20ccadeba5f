package com.velnelia.paywall.core

/**
 * Timing and outcome of a store-price load; both are null when no products were requested.
 */
data class ProductsLoadingResult(
    val localizedPriceTimeMS: Long?,
    val localizedPriceSuccess: Boolean?
)
