package com.velnelia.paywall.delegate

/**
 * A delegate that also tells which purchase its latest successful transaction made.
 */
interface HeliumPaywallDelegateWithPurchaseInfo {
    val latestPurchase: HeliumPurchaseInfo?
}
