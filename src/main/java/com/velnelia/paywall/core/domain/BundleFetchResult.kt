/*
 * Outcome of getting one trigger's bundle: the trigger key, the bundle id, the bundle and the
 * number of bytes downloaded for it.
 */
package com.velnelia.paywall.core.domain

internal data class BundleFetchResult(
    val key: String,
    val bundleId: String,
    val bundle: PaywallBundle,
    val sizeBytes: Long
)
