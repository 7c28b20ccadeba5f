/*
 * Records timing, count and size metrics for a successful paywall download as a HeliumEvent; every
 * metric is nullable, so any of them may be absent.
 */
package com.velnelia.paywall.core.event

data class PaywallsDownloadSuccess(
    override val timestamp: Long,
    val downloadTimeTakenMS: Long?,
    val bundleDownloadTimeMS: Long?,
    val localizedPriceTimeMS: Long?,      // time/success for price localization
    val localizedPriceSuccess: Boolean?,
    val numBundles: Int?,
    val numBundlesFromCache: Int?,
    val numAttempts: Int?,
    val numBundleAttempts: Int?,          // number of bundle download attempts
    val uncachedBundleSizeKB: Long?,
    val totalInitializeTimeMS: Long?,
) : HeliumEvent(timestamp) {
}
