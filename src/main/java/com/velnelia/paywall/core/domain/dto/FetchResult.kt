/*
 * The response a fetch settled on, why it is a fallback (null when it is the server's), and the
 * bundles and products result already obtained for it (null when still to be done).
 */
package com.velnelia.paywall.core.domain.dto

import com.velnelia.paywall.core.ProductsLoadingResult
import com.velnelia.paywall.core.domain.ConfigurationFallbackResult
import com.velnelia.paywall.core.domain.PaywallBundle
import com.velnelia.paywall.core.service.dto.InitializeSDKApiResponse

internal data class FetchResult(
    val response: InitializeSDKApiResponse,
    val fallbackResult: ConfigurationFallbackResult?,
    val paywallBundles: Map<String, PaywallBundle>?,
    val productsLoadingResult: ProductsLoadingResult?
)
