/*
 * Outcome of loading a configuration. Success carries the mapped trigger entities with what came
 * with them; a non-null fallbackResult means they come from the fallbacks, not the server.
 */
package com.velnelia.paywall.core.domain

import com.velnelia.paywall.core.ProductsLoadingResult

internal sealed class ConfigurationEntityResult {
    data class Success(
        val organizationID: String,
        val fetchedConfigID: String,
        val items: List<PaywallTriggerEntity>,
        val analyticsEntity: AnalyticsEntity,
        val fallbackResult: ConfigurationFallbackResult?,
        val productIds: List<String>,
        val productsLoadingResult: ProductsLoadingResult?,
        val metrics: ConfigMetrics
    ) : ConfigurationEntityResult()

    data class Failure(
        val error: Throwable,
        val metrics: ConfigMetrics
    ) : ConfigurationEntityResult()
}
