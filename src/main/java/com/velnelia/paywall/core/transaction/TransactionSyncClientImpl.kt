/*
 * Reports each purchase as one track event on the analytics client it is given (the transaction
 * collector's Segment client), then flushes so the report is sent without waiting for a batch.
 */
package com.velnelia.paywall.core.transaction

import com.android.billingclient.api.Purchase
import com.segment.analytics.kotlin.core.Analytics
import com.velnelia.paywall.core.utils.DateTimeParser
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal class TransactionSyncClientImpl(
    private val analytics: Analytics,
    private val dateTimeParser: DateTimeParser,
) : TransactionSyncClient {

    override suspend fun syncTransactions(purchases: List<Purchase>, storeCountryCode: String?, organizationID: String) {
        purchases.forEach { purchase ->
            analytics.track(
                EVENT_NAME,
                buildJsonObject {
                    put("store", "play_store")
                    put("orderId", purchase.orderId)
                    put("purchaseToken", purchase.purchaseToken)
                    putJsonArray("productIds") { purchase.products.forEach { add(JsonPrimitive(it)) } }
                    put("purchaseTime", dateTimeParser.format(purchase.purchaseTime))
                    put("storeCountryCode", storeCountryCode)
                    put("organizationId", organizationID)
                }
            )
        }
        analytics.flush()
    }

    companion object {
        const val EVENT_NAME = "transaction_sync"
    }
}
