package com.velnelia.paywall.delegate

import com.android.billingclient.api.ProductDetails
import com.velnelia.paywall.core.HeliumPaywallTransactionStatus
import com.velnelia.paywall.core.event.HeliumEvent

/**
 * Carries out the purchases and restores a paywall asks for. The SDK uses
 * [PlayStorePaywallDelegate] unless the host app sets its own.
 */
interface HeliumPaywallDelegate {
    /** Identifies the kind of delegate, e.g. "h_playstore". */
    val delegateType: String

    /** Called once Helium has been initialized with this delegate. */
    fun onHeliumInitialized() {}

    /** Receives the SDK's events; does nothing unless overridden. */
    fun onHeliumEvent(event: HeliumEvent) {}

    suspend fun makePurchase(
        productDetails: ProductDetails,
        basePlanId: String?,
        offerId: String?,
    ): HeliumPaywallTransactionStatus

    /** Returns true when a purchase to restore was found. */
    suspend fun restorePurchases(): Boolean
}
