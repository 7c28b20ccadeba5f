package com.velnelia.paywall.manager

import android.content.Context
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.HeliumConfigStatus
import com.velnelia.paywall.core.HeliumContextBuilder
import com.velnelia.paywall.core.HeliumIdentityManager
import com.velnelia.paywall.core.LocalizedPriceData
import com.velnelia.paywall.core.PaywallSessionTracker
import com.velnelia.paywall.core.PaywallTriggerProvider
import com.velnelia.paywall.core.analytics.CoreAnalytics
import com.velnelia.paywall.core.delegate.HeliumAndroidProduct
import com.velnelia.paywall.core.domain.PaywallTriggerEntity
import com.velnelia.paywall.core.event.HeliumEventListener
import com.velnelia.paywall.core.event.PaywallOpen
import com.velnelia.paywall.core.event.PaywallOpenViewType
import com.velnelia.paywall.core.event.PaywallUnavailableReason
import com.velnelia.paywall.core.handler.WebviewScriptDataInput
import com.velnelia.paywall.core.logger.HeliumLogger
import com.velnelia.paywall.core.price.PriceDataExtractor
import com.velnelia.paywall.delegate.ProductsLoader
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Implementation of the PaywallLoader
 */
internal class PaywallLoaderImpl(
    private val context: Context,
    private val isSecondTry: Boolean,
    private val logger: HeliumLogger,
    override val productsLoader: ProductsLoader,
    private val customPaywallTraits: Map<String, JsonElement>?,
    private val eventListener: HeliumEventListener,
    private val paywallTriggerProvider: PaywallTriggerProvider,
    override val paywallSessionId: String
) : PaywallLoader {

    companion object {
        /**
         * Floor for the price-fetch timeout. For example, with a 3000 ms budget and 2900 ms
         * already spent, 100 ms remain, so 200 ms is used; once the budget is spent, the remainder
         * is negative and 200 ms is still used.
         */
        private const val MINIMUM_SCRIPT_LOADING_TIME_IN_MS: Long = 200L
    }

    override suspend fun execute(
        trigger: String,
        embedded: Boolean,
        loadingBudgetInMs: Long
    ): PaywallLoaderResult {
        // Determine view type based on embedded flag
        val viewType = if (embedded) PaywallOpenViewType.EMBEDDED else PaywallOpenViewType.PRESENTED
        
        // Record start time for timeout calculations
        val startTimeInMs = System.currentTimeMillis()

        // withTimeoutOrNull returns null when the budget runs out, whether that happens during the
        // config wait or inside completePaywallLoad. The load then runs again in full outside the
        // timeout, so a slow config never blocks the paywall.
        try {
            // Create a timeout job with the specified budget
            val result = withTimeoutOrNull(loadingBudgetInMs) {
                // Wait for configuration to be downloaded if waiting for config is enabled
                if (Helium.config.useLoadingState) {
                    // Both the download success and the download failure end this wait. The status
                    // it returns is not used, and the wait is bounded only by the enclosing
                    // timeout.
                    awaitConfigDownload()
                }
                // Complete paywall loading immediately after configuration is ready
                completePaywallLoad(trigger, viewType, startTimeInMs, loadingBudgetInMs)
            }
            
            // If result is null, the budget ran out, but we should still try to load the paywall
            return (result
                ?: completePaywallLoad(trigger, viewType, startTimeInMs, loadingBudgetInMs))

        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Exceptions from fetching, price extraction or encoding end up here and become a
            // Failure instead of propagating to the caller; a cancelled load stays cancelled.
            logger.e("Paywall loading failed for trigger '$trigger'.")
            return PaywallLoaderResult.Failure(
                PaywallUnavailableReason.PAYWALL_LOAD_EXCEPTION,
                e.localizedMessage ?: "An error occurred"
            )
        }
    }

    /**
     * Completes the execution of the paywall loading process.
     *
     * @param trigger The trigger for the paywall.
     * @param viewType The type of the view.
     * @param startTimeInMs The start time of the execution.
     * @param loadingBudgetInMs The loading budget.
     * @return The result of the paywall loading process.
     * @throws Exception If an error occurs during the paywall loading process.
     */
    private suspend fun completePaywallLoad(
        trigger: String,
        viewType: PaywallOpenViewType,
        startTimeInMs: Long,
        loadingBudgetInMs: Long
    ): PaywallLoaderResult {
        // Get paywall entity and content
        val paywallEntityAndContentResult = paywallTriggerProvider.fetchEntityAndContent(trigger)
        // A missing entity is a Failure. The provider's reason is used when it gives one, and
        // MISSING_REASON otherwise.
        val paywallEntityAndContent = paywallEntityAndContentResult.entityAndContent
            ?: return PaywallLoaderResult.Failure(
                paywallEntityAndContentResult.paywallUnavailableReason
                    ?: PaywallUnavailableReason.MISSING_REASON
            )
        // Extract paywall entity from result
        val paywallEntity = paywallEntityAndContent.entity
        // Update core analytics with paywall information including fallback status
        CoreAnalytics.updateCoreAnalytics(paywallEntity)
        // The fallback flag is recorded even when the paywall is later skipped.
        CoreAnalytics.updateCoreAnalytics(paywallEntity.isFallback)
        // Check if paywall should be shown
        val shouldShow = paywallEntity.shouldShow

        // If paywall should not be shown, return skipped
        if (!shouldShow) return PaywallLoaderResult.Skipped

        // Add paywall session ID tracking
        PaywallSessionTracker.addSessionId(trigger, paywallSessionId)
        // Calculate remaining loading time available from the overall budget
        val remainingMaxLoadTime = loadingBudgetInMs - (System.currentTimeMillis() - startTimeInMs)

        // Ensure we have at least MINIMUM_SCRIPT_LOADING_TIME_IN_MS for price fetching.
        // If we're running out of time, use this minimum timeout value instead of the remaining time.
        val remainingScriptLoadTime =
            remainingMaxLoadTime.coerceAtLeast(MINIMUM_SCRIPT_LOADING_TIME_IN_MS)

        // Load localized price data for products within the available time window
        val localizedPrices = getLocalizedPrices(remainingScriptLoadTime, paywallEntity)
        // Create merged context with user attributes and other contextual data for JS execution
        val mergedContext = getMergedContext(paywallEntity, trigger)

        // Calculate actual load time and track paywall open analytics event
        val loadTimeInMs = System.currentTimeMillis() - startTimeInMs
        // The provider's unavailable reason is sent even on success, so a fallback paywall still
        // reports why the primary one was unavailable.
        trackPaywallOpenEvent(
            trigger,
            paywallEntity.templateName,
            viewType,
            loadTimeInMs,
            loadingBudgetInMs,
            paywallEntityAndContentResult.paywallUnavailableReason
        )

        // Return success with all data needed for WebView initialization and display
        return PaywallLoaderResult.Success(
            webviewScriptDataInput = WebviewScriptDataInput(
                mergedContext = mergedContext,
                localizedPrices = localizedPrices,
            ),
            paywallEntityAndContent = paywallEntityAndContent,
            shouldEnableScroll = paywallEntity.shouldEnableScroll
        )
    }

    /**
     * Suspends execution until the Helium configuration has been downloaded or failed.
     * Returns the final configuration status.
     */
    private suspend fun awaitConfigDownload(): HeliumConfigStatus {
        val finalStatus = Helium.shared.downloadStatus
            .first {
                // Intermediate statuses are skipped. Only these two terminal states end the wait.
                it == HeliumConfigStatus.DownloadFailure ||
                        it == HeliumConfigStatus.DownloadSuccess
            }
        logger.i("Helium configuration downloaded successfully.")
        return finalStatus
    }

    private suspend fun getLocalizedPrices(
        loadingBudgetInMs: Long,
        paywallEntity: PaywallTriggerEntity
    ): String {
        // On timeout this is null and only the Stripe prices are sent. An exception from
        // fetchProducts is not caught here.
        val androidLocalizedPrices = withTimeoutOrNull(loadingBudgetInMs) {
            getLocalizedPrices(
                productsLoader.fetchProducts(paywallEntity.products)
            )
        }
        val mergedLocalizedPrices =
            if (androidLocalizedPrices != null) {
                // Map plus keeps the right-hand value on duplicate keys, so Android prices replace
                // Stripe prices for the same product key.
                paywallEntity.stripeLocalizedPrices + androidLocalizedPrices
            } else {
                paywallEntity.stripeLocalizedPrices
            }

        // An empty map encodes as "{}".
        return Json.encodeToString(mergedLocalizedPrices)
    }

    private fun getMergedContext(
        paywallEntity: PaywallTriggerEntity,
        trigger: String
    ): String {
        val heliumContext = HeliumContextBuilder.createHeliumContext(
            userContext = HeliumIdentityManager.shared.getUserContext(context),
            triggerName = trigger,
            productIds = paywallEntity.products
        )
        // Custom traits replace built-in context entries that have the same key. Without traits,
        // the built-in context is used alone.
        val mergedContext = customPaywallTraits?.let { heliumContext + it } ?: heliumContext

        return Json.encodeToString(mergedContext)
    }

    /** Get localized price for the specified product list and return the required data format  */
    private fun getLocalizedPrices(
        productMaps: Map<String, HeliumAndroidProduct?>
    ): Map<String, LocalizedPriceData> {
        // Products that failed to load (null) and products whose price data cannot be extracted
        // are dropped from the map, not sent as null.
        return productMaps.mapNotNull { (key, value) ->
            value?.let { product ->
                PriceDataExtractor.create(
                    productDetails = product.productDetails,
                    basePlanId = product.basePlanId,
                    offerId = product.offerId
                )?.let { key to it }
            }
        }.toMap()
    }

    private fun trackPaywallOpenEvent(
        trigger: String,
        paywallName: String?,
        viewType: PaywallOpenViewType,
        loadTimeTakenInMs: Long?,
        loadingBudgetInMs: Long,
        paywallUnavailableReason: PaywallUnavailableReason?
    ) {
        // A null template name is reported as "unknown".
        val paywallOpenEvent = PaywallOpen(
            triggerName = trigger,
            paywallName = paywallName ?: "unknown",
            timestamp = System.currentTimeMillis(),
            viewType = viewType,
            isSecondTry = isSecondTry,
            loadTimeTakenInMs = loadTimeTakenInMs,
            loadingBudgetInMs = loadingBudgetInMs,
            paywallUnavailableReason = paywallUnavailableReason?.rawValue
        )
        eventListener.onHeliumEvent(paywallOpenEvent)
    }
}
