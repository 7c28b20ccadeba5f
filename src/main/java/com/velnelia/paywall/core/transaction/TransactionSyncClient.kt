package com.velnelia.paywall.core.transaction

import com.android.billingclient.api.Purchase

/**
 * Reports Play purchases to the backend.
 */
internal interface TransactionSyncClient {
    suspend fun syncTransactions(purchases: List<Purchase>, storeCountryCode: String?, organizationID: String)
}
