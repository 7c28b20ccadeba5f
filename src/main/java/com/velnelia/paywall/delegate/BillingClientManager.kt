package com.velnelia.paywall.delegate

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.logger.HeliumLogger
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Singleton that holds a single connection to Google Play Billing
 * and caches the store country code.
 */
internal class BillingClientManager private constructor(context: Context) {

    companion object {
        /**
         * Volatile lets the unlocked read in getInstance see a fully constructed instance.
         */
        @Volatile
        private var instance: BillingClientManager? = null

        fun getInstance(context: Context): BillingClientManager {
            // This is double-checked locking. Only the first caller's context is used, and
            // contexts passed on later calls are ignored.
            return instance ?: synchronized(this) {
                instance ?: BillingClientManager(context).also { instance = it }
            }
        }

        /**
         * Called during SDK reset.
         * Clears all registered purchase handlers.
         */
        fun reset() {
            // Reset only drops handlers. The instance, its BillingClient connection and the cached
            // country code all survive.
            instance?.clearPurchaseHandlers()
        }
    }

    /**
     * Iteration works on a snapshot, so a handler may unregister itself, or others, from inside
     * onPurchasesUpdated without a ConcurrentModificationException.
     */
    private val purchaseHandlers = CopyOnWriteArrayList<PurchasesUpdatedListener>()
    private val connectionMutex = Mutex()
    private val billingConfigMutex = Mutex()

    /**
     * The logger is read from Helium.config on every use, so a config replaced later is picked up
     * without rebuilding this object.
     */
    private val logger: HeliumLogger get() = Helium.config.logger

    @Volatile
    private var cachedCountryCode: String? = null

    /**
     * Only the application context is kept, so the process-wide singleton never holds on to the
     * Activity or Service that first asked for it.
     */
    private val billingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener { billingResult, purchases ->
            purchaseHandlers.forEach { handler ->
                try {
                    // Each handler is isolated, so one throwing handler still lets the rest of the
                    // list receive the update.
                    handler.onPurchasesUpdated(billingResult, purchases)
                } catch (e: Exception) {
                    logger.e("Exception in purchase handler: ${e.message}")
                }
            }
        }
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .enablePrepaidPlans()
                .build()
        )
        .enableAutoServiceReconnection()
        .build()

    /**
     * Registers a purchase update handler.
     * Multiple handlers can be registered and will all receive purchase updates.
     */
    fun registerPurchaseHandler(listener: PurchasesUpdatedListener) {
        // Registering the same listener twice still delivers each update once, and a single
        // unregister call removes it.
        purchaseHandlers.addIfAbsent(listener)
    }

    /**
     * Unregisters a purchase update handler.
     */
    fun unregisterPurchaseHandler(listener: PurchasesUpdatedListener) {
        purchaseHandlers.remove(listener)
    }

    /**
     * Clears all registered purchase handlers.
     * Called during SDK reset.
     */
    private fun clearPurchaseHandlers() {
        // Notify all handlers that the SDK is resetting
        if (purchaseHandlers.isNotEmpty()) {
            // Handlers get a synthetic SERVICE_DISCONNECTED result with null purchases before
            // removal. That way each one sees a final update instead of silence.
            val cancelledResult = BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                .setDebugMessage("SDK reset")
                .build()

            purchaseHandlers.forEach { handler ->
                try {
                    handler.onPurchasesUpdated(cancelledResult, null)
                } catch (e: Exception) {
                    logger.e("Exception notifying handler during reset: ${e.message}")
                }
            }
        }
        // The clear runs after notification. A handler added during the loop above is not in the
        // iterated snapshot, so it is removed without being notified.
        purchaseHandlers.clear()
    }

    /**
     * Ensures the BillingClient is connected before use.
     * Does nothing if already connected.
     *
     * @return true if connected successfully, false otherwise
     */
    suspend fun ensureConnected(): Boolean {
        // This fast path skips the mutex once connected. The check is repeated under the lock
        // because another coroutine may connect meanwhile.
        if (billingClient.isReady) return true

        // Use mutex to ensure only one coroutine calls startConnection at a time,
        // coalescing concurrent connection attempts into a single call.
        return connectionMutex.withLock {
            // Check again after acquiring lock in case another coroutine connected
            if (billingClient.isReady) return@withLock true

            logger.d("BillingClient not connected. Connecting...")
            suspendCancellableCoroutine { continuation ->
                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        // The listener can fire after the caller is cancelled, and resuming a
                        // continuation that is no longer active throws IllegalStateException. This
                        // check makes a late or repeated callback a no-op.
                        if (continuation.isActive) {
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                logger.d("BillingClient connected successfully")
                                continuation.resume(true)
                            } else {
                                logger.e("BillingClient connection failed: ${billingResult.debugMessage}")
                                continuation.resume(false)
                            }
                        }
                    }

                    // A disconnect is only logged and never resumes the continuation. Only
                    // onBillingSetupFinished ends the wait, and the coroutine holds
                    // connectionMutex until then.
                    override fun onBillingServiceDisconnected() {
                        logger.w("BillingClient service disconnected")
                    }
                })
            }
        }
    }

    /**
     * Queries subscription product details for the given product IDs.
     *
     * @param productIds List of Google Play product IDs
     * @return List of ProductDetails, or empty if query failed
     */
    suspend fun querySubscriptionProductDetails(productIds: List<String>): List<ProductDetails> {
        if (!ensureConnected()) {
            logger.e("Could not query subscription products: BillingClient not connected")
            return emptyList()
        }

        val queryParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                productIds.map { productId ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                }
            )
            .build()

        val result = withContext(kotlinx.coroutines.Dispatchers.IO) {
            billingClient.queryProductDetails(queryParams)
        }
        // A failed query and a query with no matching products both come back as an empty list.
        // The response code is not passed on.
        return result.productDetailsList ?: emptyList()
    }

    /**
     * Queries in-app product details for the given product IDs.
     *
     * @param productIds List of Google Play product IDs
     * @return List of ProductDetails, or empty if query failed
     */
    suspend fun queryInAppProductDetails(productIds: List<String>): List<ProductDetails> {
        if (!ensureConnected()) {
            logger.e("Could not query in-app products: BillingClient not connected")
            return emptyList()
        }

        val queryParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                productIds.map { productId ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                }
            )
            .build()

        val result = withContext(kotlinx.coroutines.Dispatchers.IO) {
            billingClient.queryProductDetails(queryParams)
        }
        return result.productDetailsList ?: emptyList()
    }

    /**
     * Queries user's purchases by product type.
     *
     * @param productType One of [BillingClient.ProductType.SUBS] or [BillingClient.ProductType.INAPP]
     * @return QueryPurchasesResult containing the billing result and list of purchases.
     *         The billing result is null if client wasn't connected
     */
    suspend fun queryPurchases(productType: String): QueryPurchasesResult {
        if (!ensureConnected()) {
            logger.e("Could not query purchases (${productType}): BillingClient not connected")
            return QueryPurchasesResult(null, emptyList())
        }

        val queryParams = QueryPurchasesParams.newBuilder()
            .setProductType(productType)
            .build()

        val result = withContext(kotlinx.coroutines.Dispatchers.IO) {
            billingClient.queryPurchasesAsync(queryParams)
        }
        // The billing result is null only when the client never connected. Purchases are returned
        // only for an OK response, and any other code yields an empty list.
        return QueryPurchasesResult(
            result.billingResult,
            if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                result.purchasesList
            } else {
                emptyList()
            }
        )
    }

    /**
     * Launches the billing flow for a purchase.
     *
     * @param activity The Activity to launch the billing flow from
     * @param params Billing flow parameters
     * @return BillingResult indicating if the flow was launched successfully
     */
    suspend fun launchBillingFlow(
        activity: Activity,
        params: BillingFlowParams
    ): BillingResult {
        if (!ensureConnected()) {
            // Callers get the same response code a real disconnect would give, so one error path
            // handles both.
            return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                .setDebugMessage("BillingClient not connected")
                .build()
        }

        // The billing flow starts UI, so it is launched on the main thread whatever dispatcher the
        // caller is on.
        return withContext(Dispatchers.Main) {
            billingClient.launchBillingFlow(activity, params)
        }
    }

    /**
     * Acknowledges a purchase.
     *
     * @param params AcknowledgePurchaseParams containing the purchase token
     * @return BillingResult indicating success or failure
     */
    suspend fun acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
        if (!ensureConnected()) {
            return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                .setDebugMessage("BillingClient not connected")
                .build()
        }

        return withContext(kotlinx.coroutines.Dispatchers.IO) {
            billingClient.acknowledgePurchase(params)
        }
    }

    /**
     * Consumes a purchase.
     *
     * @param consumeParams ConsumeParams containing the purchase token
     * @return BillingResult indicating success or failure
     */
    suspend fun consume(
        consumeParams: ConsumeParams
    ): BillingResult {
        if (!ensureConnected()) {
            return BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                .setDebugMessage("BillingClient not connected")
                .build()
        }

        return withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Only the BillingResult is kept from the consume result, and the purchase token it
            // carries is dropped.
            billingClient.consumePurchase(consumeParams).billingResult
        }
    }

    /**
     * Gets the store country code from the billing library's billing config.
     *
     * The country code is cached after the first successful query.
     *
     * @return Country code (e.g., "US", "GB"), or null if query failed
     */
    suspend fun getStoreCountryCode(): String? {
        // Return cached value if available
        cachedCountryCode?.let { return it }

        // Use mutex to prevent multiple concurrent calls to getBillingConfigAsync
        return billingConfigMutex.withLock {
            // Check again after acquiring lock in case another coroutine populated the cache
            cachedCountryCode?.let { return@withLock it }

            // This takes connectionMutex while billingConfigMutex is held. ensureConnected never
            // takes billingConfigMutex, so the two locks are always taken in the same order.
            if (!ensureConnected()) {
                logger.e("Could not get billing config: BillingClient not connected")
                return@withLock null
            }

            suspendCancellableCoroutine { continuation ->
                billingClient.getBillingConfigAsync(
                    GetBillingConfigParams.newBuilder().build(),
                    object : BillingConfigResponseListener {
                        override fun onBillingConfigResponse(
                            billingResult: BillingResult,
                            billingConfig: BillingConfig?
                        ) {
                            if (continuation.isActive) {
                                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                                    billingConfig != null
                                ) {
                                    // Only a successful response is cached. A failure returns null
                                    // and leaves the cache empty, so the next call queries the
                                    // billing library again.
                                    cachedCountryCode = billingConfig.countryCode
                                    continuation.resume(billingConfig.countryCode)
                                } else {
                                    logger.e("Failed to get billing config: ${billingResult.debugMessage}")
                                    continuation.resume(null)
                                }
                            }
                        }
                    }
                )
            }
        }
    }
}
