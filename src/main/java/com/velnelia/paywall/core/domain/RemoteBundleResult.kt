/*
 * Outcome of a remote fetch. Success carries the response, the bundles per trigger (null when they
 * came inline with the response), the products result and the bundle metrics; Failure carries the
 * error text.
 */
package com.velnelia.paywall.core.domain

import com.velnelia.paywall.core.ProductsLoadingResult
import com.velnelia.paywall.core.service.dto.InitializeSDKApiResponse

internal sealed class RemoteBundleResult {
    data class Success(
        val baseResponse: InitializeSDKApiResponse,
        val paywallBundles: Map<String, PaywallBundle>?,
        val productsLoadingResult: ProductsLoadingResult?,
        val bundleMetrics: BundleFetchMetrics
    ) : RemoteBundleResult()

    data class Failure(val errorMessage: String) : RemoteBundleResult()
}
