/*
 * The ids of the bundles held on the device, or a failure to list them.
 */
package com.velnelia.paywall.core.domain

internal sealed class BundlesEntityResult {
    data class Success(val bundles: List<String>) : BundlesEntityResult()
    data object Failure : BundlesEntityResult()
}
