/*
 * Loads Google Play product details, resolves each requested id to a HeliumAndroidProduct with a
 * base plan and an offer, and tracks purchases in an entitlements cache so that entitlement
 * questions can be answered. Construction registers this object as the purchase handler and
 * launches a first purchase refresh on the coroutine scope. fetchProducts serves ids from an
 * in-memory map and queries billing only for the rest: subscriptions first, then in-app products
 * for the ids still missing. Most entitlement checks re-query purchases before reading the cache,
 * while hasEntitlementSync reads the cache as it is. Purchase updates are added to the cache in a
 * launched coroutine, and onPurchasesChanged is then invoked.
 */
package com.velnelia.paywall.delegate

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.velnelia.paywall.core.delegate.HeliumAndroidProduct
import com.velnelia.paywall.core.logger.HeliumLogger
import com.velnelia.paywall.delegate.mapper.ProductLoaderMapper
import com.velnelia.paywall.delegate.mapper.ProductLoaderMapperImpl
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The default scope combines the IO dispatcher with a SupervisorJob, so one failed launched job
 * does not cancel the others.
 */
internal class ProductsLoaderImpl(
    private val billingClientManager: BillingClientManager,
    internal val entitlementsCache: EntitlementsCache,
    private val logger: HeliumLogger = HeliumLogger.stdout,
    private val productLoaderMapper: ProductLoaderMapper = ProductLoaderMapperImpl(),
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
) : ProductsLoader, PurchasesUpdatedListener {

    /**
     * Fired after the purchases have been successfully re-queried via
     * [refreshCache], and after a purchase update from
     * [onPurchasesUpdated] has been added to the cache.
     */
    var onPurchasesChanged: (() -> Unit)? = null

    /**
     * Keyed by the caller's original product id, not the safe id. No entry is removed anywhere in
     * this class, so a resolved product is reused for the life of the loader.
     */
    private val heliumProductsInMemory = ConcurrentHashMap<String, HeliumAndroidProduct>()

    init {
        billingClientManager.registerPurchaseHandler(this)
        // The refresh runs asynchronously, so it can finish before a caller assigns
        // onPurchasesChanged, and in that case no callback fires for this first refresh.
        coroutineScope.launch {
            refreshCache()
        }
    }

    /**
     * Queries and stores subscriptions first, then in-app purchases. Any exception is logged and
     * swallowed, so callers go on with whatever the cache holds. If the in-app step throws, the
     * subscription records are already updated but onPurchasesChanged is not fired.
     */
    private suspend fun refreshCache() {
        try {
            val subscriptions = queryPurchasesList(productType = BillingClient.ProductType.SUBS)
            entitlementsCache.update(subscriptions, BillingClient.ProductType.SUBS)

            val inApp = queryPurchasesList(productType = BillingClient.ProductType.INAPP)
            entitlementsCache.update(inApp, BillingClient.ProductType.INAPP)

            onPurchasesChanged?.invoke()
        } catch (e: Exception) {
            logger.e("⚠️ Cached purchases failed. " + e.localizedMessage)
        }
    }

    /**
     * Returns null when the id could not be resolved, because fetchProducts leaves such ids out of
     * its map.
     */
    override suspend fun fetchProduct(productId: String): HeliumAndroidProduct? {
        return fetchProducts(listOf(productId))[productId]
    }

    /**
     * Checks entitlement against the cached records only, without refreshing them.
     */
    override fun hasEntitlementSync(products: List<String>): Boolean = isEntitled(
        entitlementsCache.getAllRecords(),
        products
    )

    /**
     * Refreshes the local cache before checking.
     */
    override suspend fun hasEntitlement(products: List<String>): Boolean {
        refreshCache()
        return isEntitled(entitlementsCache.getAllRecords(), products)
    }

    /**
     * Same "refresh first" behavior as [hasEntitlement].
     */
    override suspend fun hasAnyEntitlement(): Boolean {
        refreshCache()
        // Only PURCHASED records count, of any product type, so pending purchases return false.
        return entitlementsCache.getAllRecords().any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
    }

    /**
     * Same "refresh first" behavior as [hasEntitlement].
     */
    override suspend fun hasAnyActiveSubscription(includeNonRenewing: Boolean): Boolean {
        refreshCache()
        // For example, a PURCHASED subscription with isAutoRenewing false counts only when
        // includeNonRenewing is true.
        return entitlementsCache.getAllRecords(BillingClient.ProductType.SUBS).any { record ->
            record.purchaseState == Purchase.PurchaseState.PURCHASED &&
                (includeNonRenewing || record.isAutoRenewing)
        }
    }

    /**
     * The returned map is keyed by the requested ids. Ids for which no details are found are
     * logged and left out rather than failing the whole call.
     */
    override suspend fun fetchProducts(productIds: List<String>): Map<String, HeliumAndroidProduct> {
        val fetchedHeliumProducts = mutableMapOf<String, HeliumAndroidProduct>()
        val productIdsToBeFetched = productIds.toMutableList()

        productIds.forEach { id ->
            try {
                if (heliumProductsInMemory.containsKey(id)) {
                    fetchedHeliumProducts[id] = heliumProductsInMemory.getValue(id)
                    // removeAll also drops duplicate occurrences of the same id, so a cached id is
                    // never queried again.
                    productIdsToBeFetched.removeAll { it == id }
                }
            } catch (ignored: Exception) {
                // No-op since we'll just fall back to a different flow
            }
        }

        if (productIdsToBeFetched.isEmpty()) {
            return fetchedHeliumProducts
        }

        // Billing is queried with safe ids, and the details are matched back to each original id
        // through the same mapper call.
        val billingProductDetails = fetchProductDetails(
            productIdsToBeFetched.map { productLoaderMapper.getSafeProductId(it) }
        )

        productIdsToBeFetched.forEach { id ->
            val details = billingProductDetails.filter { it.productId == productLoaderMapper.getSafeProductId(id) }
            if (details.isEmpty()) {
                logger.e("Failed to fetch ${id}.")
                return@forEach
            }

            val productType = details.first().productType
            // Only the second and third components of the mapper's result are used, taken as the
            // base plan id and the default offer id.
            val (_, basePlanId, defaultOfferId) = productLoaderMapper.getHeliumProduct(productType, id)

            // Look for perfect match first (productId + basePlanId + offerId)
            var productDetail = details.firstOrNull {
                productLoaderMapper.isPerfectMatch(it, basePlanId, defaultOfferId)
            }

            // If no perfect match, fall back to productId + basePlanId, then to the first result
            var matchedOfferId: String? = defaultOfferId
            if (productDetail == null) {
                productDetail = details.firstOrNull {
                    productLoaderMapper.isCloseMatch(it, basePlanId)
                } ?: details.firstOrNull()
                // Clearing the offer lets determineBestOffer choose one. For example, if the
                // requested offer is absent but its base plan exists, the close match is kept and
                // its offer is computed.
                matchedOfferId = null
            }

            if (productDetail == null) {
                logger.e("Failed to fetch ${id} (no product details).")
                return@forEach
            }

            // A perfect match with a null default offer also reaches determineBestOffer, because
            // matchedOfferId is null in that case too.
            val resolvedOfferId = matchedOfferId
                ?: determineBestOffer(productDetail, basePlanId)

            val heliumProduct = HeliumAndroidProduct(
                productDetails = productDetail,
                basePlanId = basePlanId,
                offerId = resolvedOfferId,
            )

            // The product is cached under the original id, so the next call for that id skips
            // billing entirely.
            heliumProductsInMemory[id] = heliumProduct
            fetchedHeliumProducts[id] = heliumProduct
        }

        return fetchedHeliumProducts
    }

    /**
     * Any product type other than INAPP or SUBS yields no offer.
     */
    private fun determineBestOffer(productDetails: ProductDetails, basePlanId: String?): String? {
        return when (productDetails.productType) {
            BillingClient.ProductType.INAPP -> determineBestOfferIdForOneTimePurchase(productDetails)
            BillingClient.ProductType.SUBS -> determineBestOfferIdForSubscription(productDetails, basePlanId)
            else -> null
        }
    }

    /**
     * In-app details are requested only for ids that the subscription query did not return. Any
     * exception gives an empty list, so fetchProducts then logs every id as failed.
     */
    private suspend fun fetchProductDetails(productIds: List<String>): List<ProductDetails> {
        try {
            val subscriptions = billingClientManager.querySubscriptionProductDetails(productIds).toMutableList()
            val missingProducts = productIds.filter { id -> subscriptions.none { it.productId == id } }
            if (missingProducts.isEmpty()) {
                return subscriptions
            }

            val inapps = billingClientManager.queryInAppProductDetails(missingProducts)
            subscriptions.addAll(inapps)
            return subscriptions
        } catch (e: Exception) {
            logger.e("An exception occurred while trying to fetch products ${e.localizedMessage}")
            return emptyList()
        }
    }

    /**
     * Only OK results are handled, and other response codes are ignored. The work is launched, so
     * the callback returns at once. A purchase whose type cannot be resolved is skipped, yet
     * onPurchasesChanged still fires even if nothing was added.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchases?.filterNotNull()?.let { notNullPurchases ->
                coroutineScope.launch {
                    notNullPurchases.forEach { purchase ->
                        val productType = getProductType(purchase) ?: return@forEach
                        entitlementsCache.add(listOf(purchase), productType)
                    }
                    onPurchasesChanged?.invoke()
                }
            }
        }
    }

    /**
     * Reads the cache without refreshing it. It returns the last matching entry in the order
     * getAll gives, after mapping the id to its safe form.
     */
    override fun getLatestPurchase(heliumProductId: String): Purchase? {
        val productId = productLoaderMapper.getSafeProductId(heliumProductId)
        return entitlementsCache.getAll().lastOrNull { it.products.contains(productId) }
    }

    /**
     * Makes up to two billing queries per purchase. SUBS is returned whenever the subscription
     * query finds any of the purchase's products, even if they also exist as in-app products.
     */
    suspend fun getProductType(purchase: Purchase): String? {
        val subscriptions = billingClientManager.querySubscriptionProductDetails(purchase.products)
        if (subscriptions.isNotEmpty()) {
            return BillingClient.ProductType.SUBS
        }

        val inApp = billingClientManager.queryInAppProductDetails(purchase.products)
        if (inApp.isNotEmpty()) {
            return BillingClient.ProductType.INAPP
        }

        return null
    }

    /**
     * Requested ids are mapped to safe ids before they are compared. An empty product list always
     * gives false.
     */
    private fun isEntitled(records: List<CachedPurchaseRecord>, products: List<String>): Boolean {
        val productIds = products.map { productLoaderMapper.getSafeProductId(it) }
        return records.any { record ->
            record.purchaseState == Purchase.PurchaseState.PURCHASED &&
                record.products.any { productId -> productIds.contains(productId) }
        }
    }

    /**
     * A null or non-OK billing result is only logged, and the purchase list is still returned, so
     * refreshCache updates the cache with it.
     */
    private suspend fun queryPurchasesList(productType: String): List<Purchase> {
        val result = billingClientManager.queryPurchases(productType)
        val lastBillingResult = result.billingResult
        if (lastBillingResult == null || lastBillingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            logger.e("Could not query purchases. Response: ${result.billingResult?.debugMessage}")
        }

        return result.purchasesList
    }

    companion object {
        private fun determineBestOfferIdForOneTimePurchase(
            productDetails: ProductDetails,
        ): String? {
            return productDetails.oneTimePurchaseOfferDetails?.offerId
        }

        private fun determineBestOfferIdForSubscription(
            productDetails: ProductDetails,
            basePlanId: String?
        ): String? {
            // Without a base plan, no subscription offer is chosen.
            if (basePlanId == null) return null

            val offers = productDetails.subscriptionOfferDetails ?: return null
            val eligibleOffers = offers.filter { it.basePlanId == basePlanId }

            if (eligibleOffers.isEmpty()) return null

            // First, look for free trial offers (offers with a 0-price pricing phase)
            // If multiple free trials exist, choose the one with the highest trial duration
            val freeTrialOffers = eligibleOffers.filter { offer ->
                offer.pricingPhases.pricingPhaseList.any { it.priceAmountMicros == 0L }
            }

            // Example: offer A with a free phase of P7D and offer B with a free phase of P1M give
            // 7 and 30 days, so B is chosen.
            if (freeTrialOffers.isNotEmpty()) {
                // Find the free trial with the highest duration
                return freeTrialOffers.maxByOrNull { offer ->
                    val freePhase = offer.pricingPhases.pricingPhaseList.first { it.priceAmountMicros == 0L }
                    // A period that cannot be parsed counts as 0 days. On equal durations,
                    // maxByOrNull keeps the first offer in the list.
                    parseIso8601DurationToDays(freePhase.billingPeriod)
                }?.offerId
            }

            // Fallback: if no free trials, choose the offer with the lowest price
            val paidOffers = eligibleOffers.filter { offer ->
                val pricingPhase = offer.pricingPhases.pricingPhaseList.firstOrNull()
                // Offers whose first phase is free are already caught by the free-trial branch
                // above. Offers with no phases are excluded here.
                pricingPhase != null && pricingPhase.priceAmountMicros > 0L
            }

            if (paidOffers.isNotEmpty()) {
                // Compares only the first phase price. For example, 990000 and 1990000 micros
                // would pick the first offer.
                return paidOffers.minByOrNull { offer ->
                    offer.pricingPhases.pricingPhaseList.first().priceAmountMicros
                }?.offerId
            }

            // If we can't determine a price, return the first one
            return eligibleOffers.firstOrNull()?.offerId
        }

        /**
         * Parses an ISO 8601 duration string and returns the total number of days.
         * Supports P[n]D, P[n]W, P[n]M, P[n]Y formats.
         * Returns 0 if parsing fails.
         */
        private fun parseIso8601DurationToDays(duration: String): Int {
            // ISO 8601 duration format: P[n]Y[n]M[n]W[n]D
            if (!duration.startsWith("P")) return 0

            // Only a single unit is handled. A combined form such as P1Y2M ends with M, so "1Y2"
            // fails toInt and the result is 0.
            val durationPart = duration.substring(1) // Remove 'P' prefix

            return try {
                when {
                    // Example: P3D gives 3 days, and P2W gives 14 days by the next branch.
                    durationPart.endsWith("D") -> {
                        durationPart.removeSuffix("D").toInt()
                    }
                    durationPart.endsWith("W") -> {
                        durationPart.removeSuffix("W").toInt() * 7
                    }
                    // Example: P3M gives 90 days under this approximation.
                    durationPart.endsWith("M") -> {
                        // Approximate: 1 month = 30 days
                        durationPart.removeSuffix("M").toInt() * 30
                    }
                    durationPart.endsWith("Y") -> {
                        // Approximate: 1 year = 365 days
                        durationPart.removeSuffix("Y").toInt() * 365
                    }
                    else -> 0
                }
            } catch (e: NumberFormatException) {
                // Non-numeric counts, such as a time part like "T5H" following a D, end up here
                // and return 0.
                0
            }
        }
    }
}
