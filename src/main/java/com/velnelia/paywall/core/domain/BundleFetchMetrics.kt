/*
 * Timing, count and size figures of one round of bundle downloads. EMPTY stands for a round with
 * no downloads, as when the bundles came inline with the response.
 */
package com.velnelia.paywall.core.domain

internal data class BundleFetchMetrics(
    val downloadTimeMS: Long?,
    val numBundles: Int,
    val numBundlesFromCache: Int,
    val numBundlesFailed: Int,
    val uncachedBundleSizeBytes: Long,
    val numMaxAttempts: Int
) {
    companion object {
        val EMPTY = BundleFetchMetrics(
            downloadTimeMS = null,
            numBundles = 0,
            numBundlesFromCache = 0,
            numBundlesFailed = 0,
            uncachedBundleSizeBytes = 0L,
            numMaxAttempts = 0
        )
    }
}
