/*
 * Loads paywall configuration and turns it into per-trigger entities, a product list, a
 * product-loading result and fetch metrics. `fetch` checks connectivity, then asks a lazily built
 * remote bundle fetcher. It falls back to the local fallback bundle when there is no network, when
 * the remote fetch fails, or when any bundle failed. The chosen response is mapped, stored in the
 * trigger store with `setFetched`, and products are loaded unless the remote path already loaded
 * them. `fetchLocal` maps only the fallback bundle and stores it with `setFallbacks`. The
 * `configurationMetrics` field is written by the fetch branches, kept between calls, and copied
 * into every result.
 */
package com.velnelia.paywall.core.domain

import com.velnelia.paywall.core.analytics.CoreAnalytics
import com.velnelia.paywall.core.domain.datasource.BundleLocalDataSource
import com.velnelia.paywall.core.domain.datasource.BundleRemoteDataSource
import com.velnelia.paywall.core.domain.dto.FetchResult
import com.velnelia.paywall.core.domain.input.RemoteConfigInput
import com.velnelia.paywall.core.domain.mapper.PaywallEntityMapper
import com.velnelia.paywall.core.domain.mapper.PaywallEntityMapperImpl
import com.velnelia.paywall.core.identity.mapper.CodableUserContextMapper
import com.velnelia.paywall.core.logger.HeliumLogger
import com.velnelia.paywall.core.service.dto.InitializeSDKApiResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The default scope runs on Dispatchers.IO with a SupervisorJob, so one failing child does not
 * cancel its siblings. This class only hands the scope to the remote bundle fetcher.
 */
internal class HeliumConfigurationRepositoryImpl(
    private val remoteDataSource: BundleRemoteDataSource,
    private val localDataSource: BundleLocalDataSource,
    private val networkManager: NetworkConnectionManager,
    private val logger: HeliumLogger,
    private val entityMapper: PaywallEntityMapper = PaywallEntityMapperImpl(),
    private val userContextMapper: CodableUserContextMapper,
    private val paywallDataSource: PaywallTriggerStore = PaywallTriggerStoreImpl(),
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
) : HeliumConfigurationRepository {

    /**
     * Starts as DEFAULT and is overwritten only inside `fetchConfiguration`'s branches.
     * `fetchLocal` and some Failure results read it unchanged, so they can report the previous
     * fetch's numbers.
     */
    private var configurationMetrics: ConfigMetrics = ConfigMetrics.DEFAULT
    /**
     * Built on the first remote fetch only, so calls made without network never construct it.
     */
    private val remoteBundleFetcher: RemoteBundleFetcher by lazy {
        RemoteBundleFetcherImpl(
            remoteDataSource,
            userContextMapper,
            entityMapper,
            coroutineScope
        )
    }

    /**
     * Turns the store's nullable lookup into Success or Failure; the three lookups below follow
     * the same pattern.
     */
    override fun findByTrigger(trigger: String): PaywallTriggerEntityResult =
        paywallDataSource.findByTrigger(trigger)?.let { PaywallTriggerEntityResult.Success(it) }
            ?: PaywallTriggerEntityResult.Failure

    override fun findRemoteEntityByTrigger(trigger: String): PaywallTriggerEntityResult =
        paywallDataSource.findRemoteEntityByTrigger(trigger)?.let { PaywallTriggerEntityResult.Success(it) }
            ?: PaywallTriggerEntityResult.Failure

    /**
     * Despite the local name, this reads the store's fallback lookup rather than a remote or
     * fetched one.
     */
    override fun findLocalEntityByTrigger(trigger: String): PaywallTriggerEntityResult =
        paywallDataSource.findFallbackEntityByTrigger(trigger)?.let {
            PaywallTriggerEntityResult.Success(
                it
            )
        }
            ?: PaywallTriggerEntityResult.Failure

    override fun findByUUID(uuid: String): PaywallTriggerEntityResult =
        paywallDataSource.findByUUID(uuid)?.let { PaywallTriggerEntityResult.Success(it) }
            ?: PaywallTriggerEntityResult.Failure

    override fun getAllTriggers(): List<String> = paywallDataSource.allTrigger

    override suspend fun fetchLocal(
        productsFetcher: BillingClientProductLoader
    ): ConfigurationEntityResult {
        // `tryLocalFetch` returns null both when no fallback exists and when reading it threw.
        // Either case ends here with a Failure carrying the current metrics.
        val fallbackResponse = tryLocalFetch()
            ?: return ConfigurationEntityResult.Failure(
                IllegalStateException("Fallback bundle not provided"),
                configurationMetrics
            )
        CoreAnalytics.updateCoreAnalytics(fallbackResponse)

        val currentPaywallBundles = entityMapper.mapBundles(fallbackResponse)
        val resultEntities =
            entityMapper.map(fallbackResponse, currentPaywallBundles, isFallback = true)
        // Stored as fallbacks, unlike `fetch`, which stores its entities through `setFetched`.
        paywallDataSource.setFallbacks(resultEntities)

        logMissingProducts(resultEntities, isFallback = true)

        // Product IDs come from the mapped entities and are de-duplicated. For example, entities
        // with [a, b] and [b, c] give [a, b, c].
        val resultProductIds = resultEntities.flatMap { it.products }.distinct()
        // Metrics are taken before the products are loaded
        val metrics = configurationMetrics
        val productsLoadingResult = productsFetcher.execute(resultProductIds)

        // This path always reports the fallback reason "Local fetch", so callers can tell the
        // result did not come from the network.
        return ConfigurationEntityResult.Success(
            fallbackResponse.organizationID,
            fallbackResponse.fetchedConfigID,
            resultEntities,
            AnalyticsEntity(
                segmentBrowserWriteKey = fallbackResponse.segmentBrowserWriteKey,
                segmentAnalyticsEndpoint = fallbackResponse.segmentAnalyticsEndpoint,
            ),
            ConfigurationFallbackResult("Local fetch"),
            resultEntities.flatMap { it.products }.distinct(),
            productsLoadingResult,
            metrics
        )
    }

    override suspend fun fetch(
        input: RemoteConfigInput,
        productsFetcher: BillingClientProductLoader
    ): ConfigurationEntityResult {
        // Any exception from the network path, the fallback read or the mapping becomes a Failure.
        // That Failure carries whatever metrics were last recorded, which may be from an earlier
        // call if the throw came before new metrics were set. A cancelled fetch stays cancelled.
        try {
            // Taken before the network check, so the elapsed times below also cover the
            // connectivity check and the remote fetcher call.
            val fetchStartTime = System.currentTimeMillis()
            val fetchResult = fetchConfiguration(input, productsFetcher, fetchStartTime)

            return buildSuccessResult(fetchResult, productsFetcher)
        } catch (error: CancellationException) {
            // Rethrown before the general handler because CancellationException is itself an
            // Exception. Without this, a cancelled coroutine would be reported as an ordinary
            // Failure.
            throw error
        } catch (error: Exception) {
            error.printStackTrace()
            return ConfigurationEntityResult.Failure(error, configurationMetrics)
        }
    }

    private suspend fun fetchConfiguration(
        input: RemoteConfigInput,
        productsFetcher: BillingClientProductLoader,
        fetchStartTime: Long
    ): FetchResult {
        // Without network, the metrics reset to DEFAULT with configDownloaded false, which drops
        // any statistics left by an earlier fetch.
        if (!networkManager.isNetworkAvailable()) {
            configurationMetrics = ConfigMetrics.DEFAULT.copy(
                configDownloaded = false
            )
            val fallbackResponse = tryLocalFetch()
                ?: throw IllegalStateException("No network and fallback bundle not provided")
            CoreAnalytics.updateCoreAnalytics(fallbackResponse)
            return FetchResult(
                response = fallbackResponse,
                fallbackResult = ConfigurationFallbackResult("Internet connectivity not available"),
                paywallBundles = null,
                productsLoadingResult = null
            )
        }

        // The `when` covers both RemoteBundleResult subtypes, so every remote outcome yields a
        // FetchResult or a thrown exception.
        return when (val bundleFetchResult = remoteBundleFetcher.fetch(input, productsFetcher)) {
            is RemoteBundleResult.Success -> handleRemoteSuccess(bundleFetchResult, fetchStartTime)
            is RemoteBundleResult.Failure -> handleRemoteFailure(bundleFetchResult, fetchStartTime)
        }
    }

    private fun handleRemoteSuccess(
        remoteResult: RemoteBundleResult.Success,
        fetchStartTime: Long
    ): FetchResult {
        val elapsedTime = System.currentTimeMillis() - fetchStartTime
        val bundleStats = remoteResult.bundleMetrics

        // Remote success records configDownloaded = true. Both failure paths record false.
        configurationMetrics = ConfigMetrics(
            downloadTimeTakenMS = elapsedTime,
            bundleDownloadTimeMS = bundleStats.downloadTimeMS,
            numBundles = bundleStats.numBundles,
            numBundlesFromCache = bundleStats.numBundlesFromCache,
            numBundlesNotDownloaded = bundleStats.numBundlesFailed,
            uncachedBundleSizeKB = (bundleStats.uncachedBundleSizeBytes / 1024),
            numAttempts = 1,
            numBundleAttempts = bundleStats.numMaxAttempts,
            configDownloaded = true
        )

        // Any failed bundle switches the whole result to the local fallback bundle
        val hasFailedBundles = bundleStats.numBundlesFailed > 0
        // If bundles failed and no fallback can be read, this throws. `fetch` then returns a
        // Failure that carries the metrics set just above, still marked configDownloaded true.
        val response = if (hasFailedBundles) {
            tryLocalFetch() ?: throw IllegalStateException(
                "Bundle fetch unsuccessful for ${bundleStats.numBundlesFailed} bundles"
            )
        } else {
            remoteResult.baseResponse
        }
        CoreAnalytics.updateCoreAnalytics(response)

        // On the fallback path, bundles and product results are null. That makes
        // `buildSuccessResult` remap bundles from the fallback response and load its products
        // itself.
        return FetchResult(
            response = response,
            fallbackResult = if (hasFailedBundles) {
                ConfigurationFallbackResult("Bundle fetch failed for ${bundleStats.numBundlesFailed} bundles")
            } else null,
            paywallBundles = if (!hasFailedBundles) remoteResult.paywallBundles else null,
            productsLoadingResult = if (!hasFailedBundles) remoteResult.productsLoadingResult else null
        )
    }

    private fun handleRemoteFailure(
        failureResult: RemoteBundleResult.Failure,
        fetchStartTime: Long
    ): FetchResult {
        val elapsedTime = System.currentTimeMillis() - fetchStartTime

        // A remote failure records only the elapsed time and one attempt; all bundle counts are
        // zero and the sizes are null.
        configurationMetrics = ConfigMetrics(
            downloadTimeTakenMS = elapsedTime,
            bundleDownloadTimeMS = null,
            numBundles = 0,
            numBundlesFromCache = 0,
            numBundlesNotDownloaded = 0,
            uncachedBundleSizeKB = null,
            numAttempts = 1,
            numBundleAttempts = 0,
            configDownloaded = false
        )

        // When neither the network nor the fallback gives a config, this throws, and `fetch` turns
        // it into a Failure.
        val fallbackResponse = tryLocalFetch()
            ?: throw IllegalStateException("Config could not be fetched by either the network or fallback")
        CoreAnalytics.updateCoreAnalytics(fallbackResponse)

        return FetchResult(
            response = fallbackResponse,
            fallbackResult = ConfigurationFallbackResult(failureResult.errorMessage),
            paywallBundles = null,
            productsLoadingResult = null
        )
    }

    private suspend fun buildSuccessResult(
        fetchResult: FetchResult,
        productsFetcher: BillingClientProductLoader
    ): ConfigurationEntityResult.Success {
        // Reuses bundles already mapped by the remote fetcher; otherwise it maps them from
        // whichever response was chosen.
        val paywallBundles = fetchResult.paywallBundles
            ?: entityMapper.mapBundles(fetchResult.response)

        // Any non-null fallback reason marks the entities as fallback, whether it comes from no
        // network, a remote failure or failed bundles.
        val resultEntities = entityMapper.map(
            fetchResult.response,
            paywallBundles,
            isFallback = fetchResult.fallbackResult != null
        )

        logMissingProducts(resultEntities, isFallback = fetchResult.fallbackResult != null)
        // Stores the entities before products load, so a later failure in `productsFetcher` still
        // leaves them in the store.
        paywallDataSource.setFetched(resultEntities)

        // These IDs come from the raw response's trigger map rather than from the mapped entities.
        // They are used only when the remote path did not already load products.
        val resultProductIds = fetchResult.response.triggerToPaywalls.values
            .flatMap { it.productIds }
            .distinct()

        val productsLoadingResult = fetchResult.productsLoadingResult
            ?: productsFetcher.execute(resultProductIds)

        // The product list in the result is taken from the entities, so it can differ from the IDs
        // just sent to the loader.
        return ConfigurationEntityResult.Success(
            fetchResult.response.organizationID,
            fetchResult.response.fetchedConfigID,
            resultEntities,
            AnalyticsEntity(
                segmentBrowserWriteKey = fetchResult.response.segmentBrowserWriteKey,
                segmentAnalyticsEndpoint = fetchResult.response.segmentAnalyticsEndpoint,
            ),
            fetchResult.fallbackResult,
            resultEntities.flatMap { it.products }.distinct(),
            productsLoadingResult,
            configurationMetrics
        )
    }

    /**
     * Any exception from the local source is printed and turned into null. Callers therefore treat
     * an unreadable fallback the same as a missing one.
     */
    private fun tryLocalFetch(): InitializeSDKApiResponse? {
        return try {
            localDataSource.getFallbackBundle()
        } catch (error: Exception) {
            error.printStackTrace()
            null
        }
    }

    private fun logMissingProducts(
        entities: List<PaywallTriggerEntity>,
        isFallback: Boolean
    ) {
        // If trigger "a" has no products and "b" has some, only "a" is logged. `joinToString`
        // joins several triggers with ", ".
        val entitiesWithNoProducts = entities.filter { it.products.isEmpty() }

        if (entitiesWithNoProducts.isNotEmpty()) {
            val triggersWithNoProducts = entitiesWithNoProducts.joinToString { it.trigger }
            // The message names the fallbacks file only when the entities came from the fallback
            // bundle.
            if (isFallback) {
                logger.e("Some triggers in your fallbacks file have missing Android products!. Trigger: $triggersWithNoProducts")
            } else {
                logger.e("Some triggers have missing Android products!. Triggers: $triggersWithNoProducts")
            }
        }
    }
}
