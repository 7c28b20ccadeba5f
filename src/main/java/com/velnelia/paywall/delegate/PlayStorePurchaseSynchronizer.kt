package com.velnelia.paywall.delegate

/**
 * Looks up the purchases Play holds for the user, per product type.
 */
internal interface PlayStorePurchaseSynchronizer {
    /** True when a purchased subscription exists. */
    suspend fun restoreSubscription(): Boolean

    /** True when a purchased in-app product exists. */
    suspend fun restoreInAppProducts(): Boolean
}
