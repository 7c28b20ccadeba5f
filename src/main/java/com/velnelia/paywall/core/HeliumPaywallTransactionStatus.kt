package com.velnelia.paywall.core

/**
 * Status of a Helium paywall transaction.
 */
sealed class HeliumPaywallTransactionStatus {
    /** Transaction is purchased */
    data object Purchased : HeliumPaywallTransactionStatus()

    /** Transaction cancelled */
    data object Cancelled : HeliumPaywallTransactionStatus()

    /** Transaction failed with an exception */
    data class Failed(val exception: Exception) : HeliumPaywallTransactionStatus()

    /** Transaction pending */
    data object Pending : HeliumPaywallTransactionStatus()
}
