package com.velnelia.paywall.delegate

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.velnelia.paywall.core.HeliumIdentityManager
import com.velnelia.paywall.core.HeliumPaywallTransactionStatus
import com.velnelia.paywall.core.IActivityProvider
import com.velnelia.paywall.core.logger.HeliumLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * A delegate that handles transactions using the Google Play Billing Library.
 *
 * This implementation conforms to the [HeliumPaywallDelegateWithPurchaseInfo] interface.
 * It captures purchase details upon a successful transaction and provides them
 * to the consuming application via the [latestPurchase] property.
 *
 * @property logger An instance of [HeliumLogger] used for logging.
 */
public open class PlayStorePaywallDelegate internal constructor(
    private val activityProvider: () -> IActivityProvider?,
    private val context: Context,
    private val logger: HeliumLogger = HeliumLogger.stdout,
    private val acknowledgePurchases: Boolean = true,
    private val consumableIds: Set<String>?,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
) : HeliumPaywallDelegate, HeliumPaywallDelegateWithPurchaseInfo {

    /**
     * The activity is captured by the provider lambda and also used as the context, so the
     * delegate holds a reference to it.
     */
    @JvmOverloads
    public constructor(
        activity: Activity,
        logger: HeliumLogger = HeliumLogger.stdout,
        acknowledgePurchases: Boolean = true,
        consumableIds: Set<String>? = null,
        coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
    ) : this(
        activityProvider = { IActivityProvider.create(activity) },
        context = activity,
        logger = logger,
        acknowledgePurchases = acknowledgePurchases,
        consumableIds = consumableIds,
        coroutineScope = coroutineScope,
    )

    override val delegateType: String = "h_playstore"

    // --- Stored Purchase Info ---
    private var latestSuccessfulPurchaseInfo: HeliumPurchaseInfo? = null

    /**
     * The latest successful purchase transaction processed by the delegate.
     * Observing this property will give you the purchase information for the most recent successful transaction,
     * or null if no successful transaction has been made yet.
     */
    override val latestPurchase: HeliumPurchaseInfo?
        get() = latestSuccessfulPurchaseInfo

    private val purchaseCoordinator = HeliumPurchaseFlowCoordinator()
    /**
     * Created on first use, so building the delegate does not create the billing manager.
     */
    private val billingClientManager by lazy { BillingClientManager.getInstance(context) }

    internal val restorationProcessor: PlayStorePurchaseSynchronizer by lazy {
        PlayStorePurchaseSynchronizerImpl(billingClientManager, logger, coroutineScope)
    }

    private val purchaseAcknowledger by lazy {
        PurchaseAcknowledgerImpl(billingClientManager, consumableIds)
    }

    public companion object {
        /**
         * Formats an error code from the BillingClient into a human-readable string.
         *
         * @param responseCode The integer [BillingResponseCode] from BillingClient.
         * @return A descriptive [String] for the error code.
         */
        private fun getBillingResponseCodeMessage(responseCode: Int): String {
            // Codes not listed here, including any added to BillingResponseCode later, map to the
            // "Unknown" message.
            return when (responseCode) {
                BillingResponseCode.OK -> "OK"
                BillingResponseCode.USER_CANCELED -> "User Canceled"
                BillingResponseCode.SERVICE_UNAVAILABLE -> "Service Unavailable"
                BillingResponseCode.BILLING_UNAVAILABLE -> "Billing Unavailable"
                BillingResponseCode.ITEM_UNAVAILABLE -> "Item Unavailable"
                BillingResponseCode.DEVELOPER_ERROR -> "Developer Error"
                BillingResponseCode.ERROR -> "Fatal Error"
                BillingResponseCode.ITEM_ALREADY_OWNED -> "Item Already Owned"
                BillingResponseCode.ITEM_NOT_OWNED -> "Item Not Owned"
                BillingResponseCode.SERVICE_DISCONNECTED -> "Service Disconnected"
                BillingResponseCode.FEATURE_NOT_SUPPORTED -> "Feature Not Supported"
                BillingResponseCode.SERVICE_TIMEOUT -> "Service Timeout"
                BillingResponseCode.NETWORK_ERROR -> "Network error"
                else -> "Unknown Billing Response Code"
            }
        }
    }

    /**
     * Returns the appropriate offer token from the [ProductDetails] object based on the provided identifiers.
     * This method handles offer selection for both subscription and one-time products.
     *
     * For subscription products, the token is matched in the following order:
     * 1. By both `basePlanId` and `offerId` if both are provided.
     * 2. By `offerId` if only the offer ID is provided.
     * 3. By `basePlanId` if only the base plan ID is provided.
     * 4. The first available offer token if neither identifier is provided.
     *
     * For one-time purchase products:
     * - If an offer matching `offerId` is found, that offer's token is returned.
     * - Otherwise, the default one-time purchase offer's token is returned.
     *
     * @param productDetails The [ProductDetails] object for the item to be purchased.
     * @param basePlanId The base plan ID for a subscription product, or null if not applicable.
     * @param offerId The offer ID for a promotion or introductory offer, or null if not applicable.
     * @return The offer token string to use in the billing flow, or null if no matching offer is found.
     */
    private fun getOfferToken(productDetails: ProductDetails, basePlanId: String?, offerId: String?): String? {
        // Only INAPP is treated as one-time. Every other product type takes the subscription path.
        return when (productDetails.productType) {
            // A null offerId matches the first listed offer whose offerId is also null. If nothing
            // matches, the default one-time offer's token is used, which may itself be null.
            BillingClient.ProductType.INAPP -> {
                // One-time purchase products: select offer by offerId if found, else use default.
                productDetails.oneTimePurchaseOfferDetailsList?.find { it.offerId == offerId }
                    ?.offerToken ?: productDetails.oneTimePurchaseOfferDetails?.offerToken
            }
            else -> {
                // Subscription products: select offer by basePlanId and/or offerId, fallback to first available if neither is given.
                val offers = productDetails.subscriptionOfferDetails ?: return null
                selectSubscriptionOffer(offers, basePlanId, offerId)?.offerToken
            }
        }
    }

    public override suspend fun makePurchase(
        productDetails: ProductDetails,
        basePlanId: String?,
        offerId: String?,
    ): HeliumPaywallTransactionStatus { 
        val offerToken = getOfferToken(productDetails, basePlanId, offerId)
        // Only subscriptions require a token. A one-time product without one is still launched,
        // with no offer token set on the params.
        if (offerToken == null && productDetails.productType == BillingClient.ProductType.SUBS) {
            val errorMessage = "No offer token found for subscription product ${productDetails.productId}. Cannot proceed."
            logger.e(errorMessage)
            return HeliumPaywallTransactionStatus.Failed(IllegalStateException(errorMessage))
        }

        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .apply {
                    offerToken?.let { setOfferToken(it) }
                }.build()
        val billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productDetailsParams))
        // UserData
        val accountId: String? = HeliumIdentityManager.shared.customObfuscatedAccountId
        val profileId: String? = HeliumIdentityManager.shared.customObfuscatedProfileId

        if(accountId != null || profileId != null) {
                accountId?.let { billingFlowParams.setObfuscatedAccountId(it) }
                profileId?.let { billingFlowParams.setObfuscatedProfileId(it) }
        } else {
            // Default behavior: use the heliumPersistentId as the obfuscated account id
            val heliumPersistentId: String? = HeliumIdentityManager.shared.getHeliumPersistentId()
            heliumPersistentId?.let { billingFlowParams.setObfuscatedAccountId(it) }
        }
        val billingFlowParamsWithAccountId = billingFlowParams.build()

        // The activity is resolved at purchase time, since the provider may return null, for
        // example when no activity is current.
        val activity = activityProvider()?.getCurrentActivity()
        if (activity == null) {
            return HeliumPaywallTransactionStatus.Failed(
                exception = IllegalStateException("No activity available for purchase")
            )
        }

        val billingResult = purchaseCoordinator.launchBillingFlow(billingClientManager, activity, billingFlowParamsWithAccountId)
        val purchaseType = productDetails.productType

        if (billingResult is HeliumBillingResult.Purchased) {
            val relevantPurchase = billingResult.purchases.firstOrNull { purchase ->
                purchase.products.contains(productDetails.productId)
            }
            // This is stored before acknowledging, so latestPurchase is set even when
            // acknowledgement later fails. If no returned purchase lists this product, the token
            // and order id are null, but the info is still recorded.
            latestSuccessfulPurchaseInfo = HeliumPurchaseInfo(
                productDetails = productDetails,
                basePlanId = basePlanId,
                offerId = offerId,
                purchaseToken = relevantPurchase?.purchaseToken,
                orderId = relevantPurchase?.orderId
            )
            // Acknowledgement is awaited before the status is returned, so makePurchase finishes
            // only after every acknowledgement has completed.
            if(acknowledgePurchases) {
                consumePurchases(billingResult.purchases, purchaseType)
            }
        }
        // The status depends only on the billing result, never on whether acknowledgement
        // succeeded.
        return mapResult(billingResult)
    }

    private suspend fun consumePurchases(purchases: List<Purchase>, purchaseType: String) {
        logger.i("Going to try to acknowledged the purchase")
        // Only purchases in the PURCHASED state that are not yet acknowledged are sent on. Pending
        // or already acknowledged ones are skipped, and an empty result makes awaitAll return an
        // empty list at once.
        val acknowledgedDeferredList = purchases.filter {
            it.purchaseState == Purchase.PurchaseState.PURCHASED && it.isAcknowledged.not()
        }.map {
            // Acknowledgements run in parallel on the delegate's scope. awaitAll rethrows the
            // first failure from execute, which then leaves makePurchase, since nothing there
            // catches it.
            coroutineScope.async {
                purchaseAcknowledger.execute(it, purchaseType)
            }
        }

        val acknowledgedResults = acknowledgedDeferredList.awaitAll()
        val successfulAcknowledgedCount = acknowledgedResults.count { ackResult ->
            ackResult is HeliumAcknowledgementResult.Success
        }

        if(successfulAcknowledgedCount == purchases.size) {
            logger.i("Purchases acknowledged successfully!")
        } else {
            val failedCount = purchases.size - successfulAcknowledgedCount
            logger.i("$failedCount purchases acknowledgment failed")
        }
    }

    private fun mapResult(result: HeliumBillingResult) : HeliumPaywallTransactionStatus {
        return when(result) {
            is HeliumBillingResult.Purchased -> HeliumPaywallTransactionStatus.Purchased
            HeliumBillingResult.Cancelled -> HeliumPaywallTransactionStatus.Cancelled
            is HeliumBillingResult.Failure -> {
                // For an unlisted code such as 99, the message reads "Play Store billing failed:
                // Unknown Billing Response Code (Response Code: 99)".
                val responseCodeMessage = getBillingResponseCodeMessage(responseCode = result.responseCode)
                val responseCode = result.responseCode
                HeliumPaywallTransactionStatus.Failed(
                    IllegalStateException("Play Store billing failed: $responseCodeMessage (Response Code: ${responseCode})")
                )
            }
        }
    }

    override suspend fun restorePurchases(): Boolean {
        logger.i("Attempting to restore purchases...")
        return try {
            // Both restores run at the same time. Results keep list order: index 0 is
            // subscriptions, index 1 is in-app products.
            val results = listOf(
                coroutineScope.async { restorationProcessor.restoreSubscription() },
                coroutineScope.async { restorationProcessor.restoreInAppProducts() }
            ).awaitAll()

            val foundSubscription = results[0]
            val foundInApp = results[1]
            
            if (foundSubscription || foundInApp) {
                logger.i("Restore successful. Found active purchases.")
                true
            } else {
                logger.i("Restore complete. No active purchases found.")
                false
            }
        } catch (e: Exception) {
            logger.e("An exception occurred during restorePurchases ${e.localizedMessage}")
            false // Catch potential exceptions from awaitAll
        }
    }
}

/**
 * The subscription offer a purchase buys; PriceDataExtractor prices the same one. Branch order
 * matters: a combined match is tried only when both ids are given, and it never falls back to a
 * partial match.
 */
internal fun selectSubscriptionOffer(
    offers: List<ProductDetails.SubscriptionOfferDetails>,
    basePlanId: String?,
    offerId: String?,
): ProductDetails.SubscriptionOfferDetails? = when {
    // Both basePlanId and offerId provided: match on both
    basePlanId != null && offerId != null -> offers.firstOrNull {
        it.basePlanId == basePlanId && offerId == it.offerId
    }
    // Only offerId provided: match on offerId
    offerId != null -> offers.firstOrNull { it.offerId == offerId }
    // Only basePlanId provided: match on basePlanId
    basePlanId != null -> offers.firstOrNull {
        it.basePlanId == basePlanId
    }
    // Fallback: use the first available offer
    else -> offers.firstOrNull()
}
