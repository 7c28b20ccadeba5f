/*
 * Records a failed paywall download with its error text and the same timing and count metrics as
 * PaywallsDownloadSuccess, where configDownloaded and numBundlesNotDownloaded take the place of the
 * success-only fields; every metric is nullable.
 */
package com.velnelia.paywall.core.event

data class PaywallsDownloadError(
    override val timestamp: Long,
    val error: String,
    val configDownloaded: Boolean?,
    val downloadTimeTakenMS: Long?,
    val bundleDownloadTimeMS: Long?,
    val numBundles: Int?,
    val numBundlesNotDownloaded: Int?,
    val numAttempts: Int?,
    val numBundleAttempts: Int?,
    val totalInitializeTimeMS: Long?,
) : HeliumEvent(timestamp)
