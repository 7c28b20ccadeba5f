/*
 * Outcome of a round of bundle downloads: its metrics and the bundle of each trigger.
 */
package com.velnelia.paywall.core.domain.dto

import com.velnelia.paywall.core.domain.BundleFetchMetrics
import com.velnelia.paywall.core.domain.PaywallBundle

internal data class BundleResult(
    val bundleMetrics: BundleFetchMetrics,
    val paywallBundles: Map<String, PaywallBundle>
)
