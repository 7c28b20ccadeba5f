/*
 * Loads the store products of a configuration and reports how long it took and whether it
 * succeeded.
 */
package com.velnelia.paywall.core.domain

import com.velnelia.paywall.core.ProductsLoadingResult

internal fun interface BillingClientProductLoader {
    suspend fun execute(productIds: List<String>): ProductsLoadingResult
}
