/*
 * Asks the remote API for SDK configuration and then gathers the paywall bundles and billing
 * products that configuration names, reporting the outcome as a success or failure result. The
 * request body is the mapped user context plus the experiment allocation history. When the
 * response already carries bundles, only products are loaded. Otherwise bundle downloads and
 * product loading run at the same time in the injected scope, and their results are joined.
 * Per-bundle download errors become Failed entries, while any other non-cancellation exception
 * turns the whole fetch into a Failure with a message.
 */
package com.velnelia.paywall.core.domain

import android.util.Log
import com.segment.analytics.kotlin.core.utilities.getString
import com.velnelia.paywall.core.client.CoreHttpException
import com.velnelia.paywall.core.domain.datasource.BundleRemoteDataSource
import com.velnelia.paywall.core.domain.dto.BundleResult
import com.velnelia.paywall.core.domain.input.RemoteConfigInput
import com.velnelia.paywall.core.domain.mapper.PaywallEntityMapper
import com.velnelia.paywall.core.identity.mapper.CodableUserContextMapper
import com.velnelia.paywall.core.service.dto.InitializeSDKApiResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Fetches SDK configuration from the remote API, then loads the paywall bundles and the associated products.
 * Outcomes are expressed as [RemoteBundleResult].
 */
internal class RemoteBundleFetcherImpl(
    private val remoteDataSource: BundleRemoteDataSource,
    private val userContextMapper: CodableUserContextMapper,
    private val entityMapper: PaywallEntityMapper,
    private val coroutineScope: CoroutineScope
) : RemoteBundleFetcher {

    override suspend fun fetch(input: RemoteConfigInput, productsFetcher: BillingClientProductLoader): RemoteBundleResult {
        return try {
            val userContextPayload = userContextMapper.buildRequestPayload(input.userContext)
            // Adding a pair to the map gives a new map, and the history replaces any entry already
            // under that key.
            val requestBody = userContextPayload + ("experimentAllocationHistory" to input.experimentAllocationHistory)

            val resolvedConfig = remoteDataSource.fetch(
                input.apiKey,
                input.userId,
                requestBody,
                input.existingBundleIds
            )

            // Product ids from every trigger are merged and deduplicated, so two paywalls that
            // share one id load it once.
            val productIds = resolvedConfig
                .triggerToPaywalls
                .values
                .flatMap { it.productIds }
                .distinct()

            // Bundles delivered inline with the response need no separate download
            if (!resolvedConfig.bundles.isNullOrEmpty()) {
                // On this path the bundle map is null and the metrics are EMPTY, because nothing
                // is downloaded.
                val products = productsFetcher.execute(productIds)

                return RemoteBundleResult.Success(
                    resolvedConfig,
                    null,
                    products,
                    BundleFetchMetrics.EMPTY
                )
            }

            // Both deferreds start before either is awaited, so bundle downloads and product
            // loading overlap. They run in the injected scope rather than as children of the
            // caller, so cancelling this call does not cancel them.
            val bundleDeferred = coroutineScope.async {
                fetchBundlesIfNecessary(
                    sdkResponse = resolvedConfig,
                    existingBundleIds = input.existingBundleIds
                )
            }

            val productsDeferred = coroutineScope.async {
                productsFetcher.execute(productIds)
            }

            // Awaiting rethrows any exception from the deferred, and the catch clauses below
            // handle it.
            val bundleResult = bundleDeferred.await()
            val products = productsDeferred.await()

            RemoteBundleResult.Success(
                resolvedConfig,
                bundleResult.paywallBundles,
                products,
                bundleResult.bundleMetrics
            )
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so it still propagates. This clause must come before the
            // Exception clause, which would otherwise catch it as well.
            throw exception
        } catch (exception: Exception) {
            // Only the invalid-key case logs. Every exception still ends as a Failure.
            if (isInvalidAPIKey(exception)) {
                Log.e("[Helium]", "Invalid API key detected. Get your Helium API key at https://dashboard.example/profile")
            }
            RemoteBundleResult.Failure(
                exception.localizedMessage ?: "Fetch failed with unknown error."
            )
        }
    }

    /**
     * All three conditions must hold: an HTTP exception, status 400, and a message that contains
     * the flag.
     */
    private fun isInvalidAPIKey(exception: Exception): Boolean {
        if (exception is CoreHttpException &&
            exception.statusCode == 400 &&
            exception.message.contains(VALIDATION_ERROR_API_FLAG)) return true

        return false
    }

    private data class BundleFetchInput(
        val key: String,
        val bundleId: String,
        val bundleUrl: String
    )

    internal suspend fun fetchBundlesIfNecessary(
        sdkResponse: InitializeSDKApiResponse,
        existingBundleIds: List<String>
    ): BundleResult {
        val startTime = System.currentTimeMillis()
        /**
         * The URL comes from the resolved config's bundleURL, with the additional fields'
         * paywallBundleUrl as a fallback. A trigger with no URL, or whose URL gives no bundle id,
         * is dropped.
         */
        val inputs = sdkResponse.triggerToPaywalls
            .mapNotNull { (key, paywall) ->
                val bundleURL = paywall.resolvedConfig?.baseStack?.componentProps?.bundleURL
                    ?: paywall.additionalPaywallFields?.getString("paywallBundleUrl")

                bundleURL?.let { url ->
                    val bundleId = entityMapper.getBundleId(url)
                    bundleId?.let { BundleFetchInput(key, it, url) }
                }
            }

        val numTotalBundles = inputs.size
        /**
         * Counted before downloading. For example, three inputs with one id already present give
         * numTotalBundles 3 and numBundlesFromCache 1.
         */
        val numBundlesFromCache = inputs.count { input ->
            existingBundleIds.contains(input.bundleId)
        }

        /**
         * Each bundle gets its own async. fetchBundle catches its own exceptions, so one failed
         * download becomes a Failed entry instead of failing awaitAll.
         */
        val bundles = inputs.map { input ->
            coroutineScope.async {
                fetchBundle(input, existingBundleIds)
            }
        }.awaitAll()

        val duration = (System.currentTimeMillis() - startTime)
        val numFailedBundleFetches = bundles.count { it.bundle is PaywallBundle.Failed }
        val numDownloadsRequired = 1
        /**
         * Cached and failed entries report 0, so the sum covers only downloaded content, measured
         * in string length.
         */
        val bytesDownloaded = bundles.sumOf { it.sizeBytes }

        /**
         * Keys come from the trigger map, so each key appears once in the result.
         */
        val result = bundles.associate { fetchResult -> fetchResult.key to fetchResult.bundle }

        return BundleResult(
            bundleMetrics = BundleFetchMetrics(
                downloadTimeMS = duration,
                numBundles = numTotalBundles,
                numBundlesFromCache = numBundlesFromCache,
                numBundlesFailed = numFailedBundleFetches,
                uncachedBundleSizeBytes = bytesDownloaded,
                numMaxAttempts = numDownloadsRequired
            ),
            paywallBundles = result
        )
    }

    private suspend fun fetchBundle(
        input: BundleFetchInput,
        existingBundleIds: List<String>
    ): BundleFetchResult {
        // A known bundle id skips the network and is returned as Cached with size 0.
        if (existingBundleIds.contains(input.bundleId)) {
            return BundleFetchResult(
                key = input.key,
                bundleId = input.bundleId,
                bundle = PaywallBundle.Cached(input.bundleId),
                sizeBytes = 0L
            )
        }

        return try {
            val bundleContent = remoteDataSource.fetchBundle(input.bundleUrl)
            BundleFetchResult(
                key = input.key,
                bundleId = input.bundleId,
                bundle = PaywallBundle.Html(input.bundleId, bundleContent),
                sizeBytes = bundleContent.length.toLong()
            )
        } catch (exception: Exception) {
            // A download error is printed and returned as Failed, so the other bundles are
            // unaffected.
            exception.printStackTrace()
            BundleFetchResult(
                key = input.key,
                bundleId = input.bundleId,
                bundle = PaywallBundle.Failed,
                sizeBytes = 0L
            )
        }
    }

    /**
     * The invalid-key check looks for this text in the exception message.
     */
    companion object {
        // Indicates that the issue in the request was the provided API Key
        private const val VALIDATION_ERROR_API_FLAG = "OnLaunchRequest.ApiKey"
    }
}
