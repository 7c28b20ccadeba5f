/*
 * Keeps downloaded paywall bundles on the device: saves their HTML, answers a bundle's content by
 * id and lists the ids it holds.
 */
package com.velnelia.paywall.core.domain

internal interface BundleRepository {
    fun getBundle(bundleId: String): PaywallPathEntityResult
    suspend fun getBundles(): BundlesEntityResult
    suspend fun saveBundles(bundles: List<PaywallBundle>)
}
