package com.velnelia.paywall.core.transaction

import kotlinx.serialization.Serializable

/**
 * The order ids already reported, each with its purchase time in epoch milliseconds.
 */
@Serializable
internal data class SyncedTransactionData(
    val ids: Map<String, Long>,
)
