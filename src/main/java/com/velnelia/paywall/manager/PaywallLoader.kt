/*
 * Suspending loader that turns a trigger into a PaywallLoaderResult within a millisecond budget.
 */
package com.velnelia.paywall.manager

import com.velnelia.paywall.delegate.ProductsLoader

internal interface PaywallLoader {
    val productsLoader: ProductsLoader
    val paywallSessionId: String

    suspend fun execute(trigger: String, embedded: Boolean, loadingBudgetInMs: Long): PaywallLoaderResult
}
