/*
 * Figures of the last configuration fetch, reported with the download success and error events.
 * configDownloaded is true only when the remote configuration arrived.
 */
package com.velnelia.paywall.core.domain

internal data class ConfigMetrics(
    val downloadTimeTakenMS: Long,
    val bundleDownloadTimeMS: Long?,
    val numBundles: Int,
    val numBundlesFromCache: Int,
    val numBundlesNotDownloaded: Int,
    val uncachedBundleSizeKB: Long?,
    val numAttempts: Int,
    val numBundleAttempts: Int,
    val configDownloaded: Boolean
) {
    companion object {
        val DEFAULT = ConfigMetrics(
            downloadTimeTakenMS = 0L,
            bundleDownloadTimeMS = null,
            numBundles = 0,
            numBundlesFromCache = 0,
            numBundlesNotDownloaded = 0,
            uncachedBundleSizeKB = null,
            numAttempts = 0,
            numBundleAttempts = 0,
            configDownloaded = false
        )
    }
}
