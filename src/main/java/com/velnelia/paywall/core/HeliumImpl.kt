/*
 * Implements the SDK's core facade. On construction it starts analytics, then launches coroutines
 * that load the bundled local configuration, fetch the remote configuration with its bundles and
 * products, and prefetch user context and WebViews. The remote fetch drives _downloadState, which
 * gates most query methods: paywall info, trigger keys and experiment lists return null until it
 * reaches DownloadSuccess. Paywall lookup falls through remote, local and fixed-fallback tiers,
 * and each tier needs Android products and loadable bundle content. Experiment queries add
 * allocation details from the tracker to mapped trigger data, and synchronous entitlement checks
 * fall back to persisted per-trigger results until the download settles.
 */
package com.velnelia.paywall.core

import android.content.Context
import android.net.Uri
import com.velnelia.paywall.core.analytics.BaseCoreAnalyticsData
import com.velnelia.paywall.core.analytics.CoreAnalytics
import com.velnelia.paywall.core.analytics.CoreAnalyticsImpl
import com.velnelia.paywall.core.domain.BundleRepository
import com.velnelia.paywall.core.domain.BundlesEntityResult
import com.velnelia.paywall.core.domain.ConfigurationEntityResult
import com.velnelia.paywall.core.domain.HeliumConfigurationRepository
import com.velnelia.paywall.core.domain.PaywallContent
import com.velnelia.paywall.core.domain.PaywallPathEntityResult
import com.velnelia.paywall.core.domain.PaywallTriggerEntity
import com.velnelia.paywall.core.domain.PaywallTriggerEntityResult
import com.velnelia.paywall.core.domain.bundleId
import com.velnelia.paywall.core.domain.input.RemoteConfigInput
import com.velnelia.paywall.core.event.HeliumEvent
import com.velnelia.paywall.core.event.HeliumEventListener
import com.velnelia.paywall.core.event.InitializeCalled
import com.velnelia.paywall.core.event.PaywallOpen
import com.velnelia.paywall.core.event.PaywallUnavailableReason
import com.velnelia.paywall.core.event.PaywallsDownloadError
import com.velnelia.paywall.core.event.PaywallsDownloadSuccess
import com.velnelia.paywall.core.experiment.ExperimentAllocationStorage
import com.velnelia.paywall.core.experiment.ExperimentAllocationTracker
import com.velnelia.paywall.core.experiment.ExperimentAllocationTrackerImpl
import com.velnelia.paywall.core.experiment.ExperimentEnrollmentStatus
import com.velnelia.paywall.core.experiment.ExperimentInfo
import com.velnelia.paywall.core.experiment.ExperimentInfoMapper
import com.velnelia.paywall.core.experiment.ExperimentInfoMapperImpl
import com.velnelia.paywall.core.identity.BillingStoreConfigResult
import com.velnelia.paywall.core.identity.model.CodableUserContext
import com.velnelia.paywall.core.logger.HeliumLogger
import com.velnelia.paywall.delegate.BillingClientManager
import com.velnelia.paywall.delegate.EntitlementsCache
import com.velnelia.paywall.delegate.PersistedEntitlementStorage
import com.velnelia.paywall.delegate.PersistedEntitlementStorageImpl
import com.velnelia.paywall.delegate.ProductsLoader
import com.velnelia.paywall.delegate.ProductsLoaderImpl
import com.velnelia.paywall.manager.HeliumPaywallManager
import com.velnelia.paywall.manager.HeliumPaywallManagerImpl
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Serves itself as the PaywallTriggerProvider for every paywall manager it creates, and delegates
 * lifecycle listener behaviour to a HeliumEventLifecycleListenerImpl owned by this instance; its
 * onHeliumEvent also hands every event to core analytics and the paywall delegate. The
 * default scope runs on Dispatchers.IO with a SupervisorJob, so one failing launched job does not
 * cancel the sibling fetches started in start().
 */
internal class HeliumImpl(
    private val clientApiKey: String,
    private val context: Context,
    private val bundleRepository: BundleRepository,
    private val identityManager: HeliumIdentityManager,
    private val configurationRepository: HeliumConfigurationRepository,
    private val logger: HeliumLogger,
    private val restorePurchaseConfig: RestorePurchaseConfig,
    private val experimentMapper: ExperimentInfoMapper = ExperimentInfoMapperImpl(),
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
    private val eventListeners: HeliumEventLifecycleListener = HeliumEventLifecycleListenerImpl(),
) : Helium, HeliumExperiment, HeliumEntitlement, PaywallTriggerProvider,
    HeliumEventLifecycleListener by eventListeners {

    // Every event reaches the registered listeners, core analytics and the paywall delegate.
    override fun onHeliumEvent(event: HeliumEvent) {
        eventListeners.onHeliumEvent(event)
        CoreAnalytics.trackEvent(event)
        Helium.config.heliumPaywallDelegate.onHeliumEvent(event)
    }

    /**
     * Starts at NotYetDownloaded, and only fetchConfigurationAndBundles moves it: first to
     * Downloading, then to DownloadSuccess or DownloadFailure. A remote result that carries a
     * fallbackResult still ends in DownloadFailure.
     */
    private val _downloadState = MutableStateFlow<HeliumConfigStatus>(HeliumConfigStatus.NotYetDownloaded)
    /**
     * Read-only view for observers; the methods below read _downloadState.value directly for their
     * synchronous checks.
     */
    override val downloadStatus: Flow<HeliumConfigStatus> = _downloadState.asStateFlow()

    // Tracks if remote config was successfully fetched from API (not fallback)
    private val remoteFetchSucceeded = AtomicBoolean(false)

    // Tracks PaywallManagers so we can reset their listeners
    private val paywallManagers = Collections.synchronizedList(mutableListOf<WeakReference<HeliumPaywallManager>>())

    /**
     * Lazy, so the billing manager is obtained only when products, entitlements or the store
     * country code are first needed.
     */
    private val billingClientManager by lazy { BillingClientManager.getInstance(context) }
    private val persistedEntitlementStorage: PersistedEntitlementStorage = PersistedEntitlementStorageImpl(context)
    /**
     * Created on first use. The purchases-changed callback re-runs updatePersistedEntitlements, so
     * the stored per-trigger answers used before a download settles follow purchase changes.
     */
    private val productsLoader: ProductsLoader by lazy {
        ProductsLoaderImpl(billingClientManager, EntitlementsCache.create(context), logger).apply {
            onPurchasesChanged = {
                updatePersistedEntitlements()
            }
        }
    }

    /**
     * Lazy because it captures this::onHeliumEvent and this::getRawExperimentInfo. Allocation
     * events go through onHeliumEvent, and the tracker reads experiment info
     * without enrollment details, because adding those details calls back into this tracker.
     */
    private val experimentAllocationTracker: ExperimentAllocationTracker by lazy {
        ExperimentAllocationTrackerImpl(
            ExperimentAllocationStorage.create(context),
            this::onHeliumEvent,
            this::getRawExperimentInfo
        )
    }

    /**
     * Runs from the constructor. Kotlin initialises members in declaration order, so start() can
     * only rely on the properties declared above this block.
     */
    init {
        start()
    }

    /**
     * Each manager shares this instance's productsLoader and resolves paywalls through this object
     * as its trigger provider. It is held only by a WeakReference in paywallManagers, so
     * resetInternal can strip its listeners without keeping the manager alive.
     */
    internal fun createPaywallManager(): HeliumPaywallManager {
        return HeliumPaywallManagerImpl(
            context = context,
            logger = logger,
            productsLoader = productsLoader,
            eventDispatcher = HeliumEventListener { event ->
                // Track experiment allocation when a paywall opens
                if (event is PaywallOpen) {
                    // True when the download has not reached DownloadSuccess or the trigger has no
                    // entity, for example when a local or fallback paywall opens before the remote
                    // download finishes. The tracker receives this value as its clear flag.
                    val shouldClear = getPaywallInfo(event.triggerName) == null
                    experimentAllocationTracker.trackAllocationIfNeeded(
                        event.triggerName,
                        shouldClear
                    )
                }
                // Every event, PaywallOpen included, is still forwarded to onHeliumEvent after
                // allocation tracking.
                this.onHeliumEvent(event)
            },
            paywallTriggerProvider = this,
            purchaseConfig = restorePurchaseConfig
        ).also { manager ->
            paywallManagers.add(WeakReference(manager))
        }
    }

    /**
     * Called by init and also internal; a second call would launch another full set of fetches on
     * the same scope.
     */
    internal fun start() {
        val initializeStartTime = System.currentTimeMillis()
        // Uses the initialization analytics with default core data because no configuration is
        // loaded yet; experiment info is resolved per trigger only when needed.
        val analytics = CoreAnalyticsImpl(
            context,
            coreAnalytics = with(CoreAnalytics) { context.createInitializationAnalytics() },
            getCoreAnalyticsData = { BaseCoreAnalyticsData.default },
            getExperimentInfoForTrigger = { this.getExperimentInfoForTrigger(it) }
        )

        identifyUser(analytics)

        // Taken after identifyUser and kept separate from initializeStartTime, which later
        // measures the duration from initialize to load in download events.
        val time = System.currentTimeMillis()

        val heliumSessionId = identityManager.heliumSessionId
        val heliumPersistedUserId = identityManager.getHeliumPersistentId()
        val heliumInitializeId = identityManager.heliumInitializeId

        analytics.trackEvent(
            InitializeCalled(
                time,
                heliumPersistedUserId,
                heliumSessionId,
                heliumInitializeId
            )
        )

        // The country code lookup runs first in this coroutine, so it has finished or failed
        // before the remote request builds the user context. Its exception is only logged and does
        // not stop the configuration fetch.
        coroutineScope.launch {
            try {
                fetchStoreCountryCode()
            } catch (e: Exception) {
                logger.w("Failed to fetch store country code: ${e.message}")
            }

            fetchConfigurationAndBundles(initializeStartTime)
        }

        // The local configuration loads in parallel with the remote fetch. Both paths call
        // processConfigurationResult, so whichever finishes later makes the last setOrganizationId
        // and CoreAnalytics.initialize calls.
        coroutineScope.launch {
            fetchLocalConfigurationAndBundles()
        }

        // Start prefetching user context
        coroutineScope.launch {
            // Runs in its own coroutine so prefetching never delays either configuration fetch.
            UserContextPrefetcher(context).prefetchAsync()
        }

        // Start prefetching WebViews
        HeliumPaywallManager.prepareWebViews(context.applicationContext)
    }

    private suspend fun fetchStoreCountryCode() {
        // Skips the billing call when a store config result is already recorded. Only a non-null
        // country code is stored, so a null lookup leaves the slot empty for a later attempt.
        if (CodableUserContext.storeConfigResult.get() != null) return
        val countryCode = billingClientManager.getStoreCountryCode()
        if (countryCode != null) {
            CodableUserContext.storeConfigResult.set(
                BillingStoreConfigResult.Success(countryCode)
            )
        }
    }

    /**
     * Resolves a trigger in three tiers: the remote entity, then the local entity, then the entity
     * of a fixed fallback trigger. The unavailable reason is computed from the remote tier alone
     * and is also attached to local and fallback results. A non-null reason alongside non-null
     * content therefore means a substitute paywall was chosen.
     */
    override fun fetchEntityAndContent(trigger: String): PaywallEntityAndContentResult {
        // 1. Try first with remote configuration
        val firstResult = configurationRepository.findRemoteEntityByTrigger(trigger)
        // Content is loaded whenever the entity was found, even if the product checks below then
        // reject it.
        val firstContent =
            if (firstResult is PaywallTriggerEntityResult.Success) fetchPaywallContent(
                firstResult.entity
            ) else null
        // Set only when the remote entity has Stripe products and no custom user id is set. It
        // rejects the remote tier even when Android products and content are present.
        var noProductsAndStripeWithoutCustomId = false

        if (firstResult is PaywallTriggerEntityResult.Success && firstResult.entity.hasStripeProducts) {
            if (!identityManager.hasCustomUserId()) {
                noProductsAndStripeWithoutCustomId = true
            }
        }

        if (firstResult is PaywallTriggerEntityResult.Success &&
            firstResult.entity.hasAndroidProducts &&
            firstContent != null &&
            !noProductsAndStripeWithoutCustomId
        ) {
            return PaywallEntityAndContentResult(
                entityAndContent = PaywallEntityAndContent(
                    entity = firstResult.entity,
                    content = firstContent
                ),
                paywallUnavailableReason = null
            )
        }

        // 2. If that fails for any reason, try with local configuration
        val unavailableReason: PaywallUnavailableReason? = when {
            // Branch order sets priority. For example, a remote entity with Stripe products, no
            // custom id and no Android products reports STRIPE_NO_CUSTOM_USER_ID, not
            // NO_PRODUCTS_ANDROID.
            noProductsAndStripeWithoutCustomId -> PaywallUnavailableReason.STRIPE_NO_CUSTOM_USER_ID
            // With no remote entity, the reason follows download progress. DownloadSuccess means
            // the trigger really has no paywall, while NotYetDownloaded and Downloading both map
            // to PAYWALLS_NOT_DOWNLOAD.
            firstResult !is PaywallTriggerEntityResult.Success -> when (_downloadState.value) {
                HeliumConfigStatus.DownloadFailure -> PaywallUnavailableReason.PAYWALLS_DOWNLOAD_FAILED
                HeliumConfigStatus.Downloading -> PaywallUnavailableReason.PAYWALLS_NOT_DOWNLOAD
                HeliumConfigStatus.DownloadSuccess -> PaywallUnavailableReason.TRIGGER_HAS_NO_PAYWALL
                else -> PaywallUnavailableReason.PAYWALLS_NOT_DOWNLOAD
            }

            // Reaching this branch means firstResult is a Success, so the smart cast to its entity
            // holds.
            !firstResult.entity.hasAndroidProducts -> PaywallUnavailableReason.NO_PRODUCTS_ANDROID

            // The early return above only happens when every remote check passes, so one of these
            // branches always matches and the reason is non-null from here on.
            firstContent == null -> PaywallUnavailableReason.PAYWALL_BUNDLE_MISSING
            else -> null
        }

        // The local tier ignores the Stripe and custom-id rule; it needs only Android products and
        // loadable content.
        val localResult = configurationRepository.findLocalEntityByTrigger(trigger)
        val localContent =
            if (localResult is PaywallTriggerEntityResult.Success) fetchPaywallContent(
                localResult.entity
            ) else null
        if (localResult is PaywallTriggerEntityResult.Success &&
            localResult.entity.hasAndroidProducts &&
            localContent != null
        ) {
            return PaywallEntityAndContentResult(
                entityAndContent = PaywallEntityAndContent(
                    entity = localResult.entity,
                    content = localContent
                ),
                paywallUnavailableReason = unavailableReason
            )
        }

        // 3. If we get here, we try with fallback
        val fallbackResult =
            configurationRepository.findByTrigger("hlm_android_default_flbk")
        // The fallback entity is looked up with findByTrigger under a fixed trigger name, not
        // through the remote or local finders. The same Android-products and content checks then
        // apply.
        val fallbackContent =
            if (fallbackResult is PaywallTriggerEntityResult.Success) fetchPaywallContent(
                fallbackResult.entity
            ) else null
        if (fallbackResult is PaywallTriggerEntityResult.Success &&
            fallbackResult.entity.hasAndroidProducts &&
            fallbackContent != null
        ) {
            return PaywallEntityAndContentResult(
                entityAndContent = PaywallEntityAndContent(
                    entity = fallbackResult.entity,
                    content = fallbackContent
                ),
                paywallUnavailableReason = unavailableReason
            )
        }

        // 4. If all else fails, return null
        return PaywallEntityAndContentResult(
            entityAndContent = null,
            paywallUnavailableReason = unavailableReason
        )
    }

    /**
     * Returns content only on a repository Success. A null entity, a missing bundle or bundle id,
     * or a Failure all give null.
     */
    private fun fetchPaywallContent(entity: PaywallTriggerEntity?): PaywallContent? {
        val bundleId = entity?.bundle?.bundleId
        if (bundleId != null) {
            val result = bundleRepository.getBundle(bundleId)
            return when (result) {
                is PaywallPathEntityResult.Success -> result.content

                is PaywallPathEntityResult.Failure -> null
            }
        } else {
            return null
        }
    }

    /**
     * Maps a paywall uuid back to its entity; on Failure it logs an error and returns null.
     */
    override fun fetchEntityByUUID(uuid: String): PaywallTriggerEntity? {
        val result = configurationRepository.findByUUID(uuid)
        return when (result) {
            is PaywallTriggerEntityResult.Success -> result.entity
            is PaywallTriggerEntityResult.Failure -> {
                logger.e("Failed to retrieve paywall template name for uuid: $uuid")
                return null
            }
        }
    }

    /**
     * Shared by start and the download-failure path, so each analytics instance identifies the
     * user before its first tracked event.
     */
    private fun identifyUser(analytics: CoreAnalytics) {
        analytics.identifyUser()
    }

    private suspend fun fetchLocalConfigurationAndBundles() {
        // Passing fetchProducts lets the repository load store products for the local
        // configuration. A Failure only logs a warning and leaves _downloadState untouched.
        when (val configurationEntityResult = configurationRepository.fetchLocal(this::fetchProducts)) {
            is ConfigurationEntityResult.Failure -> {
                logger.w("👷 Fallbacks not set up\nhttps://docs.paywall.example/guides/fallback-bundle")
            }

            is ConfigurationEntityResult.Success -> {
                processConfigurationResult(configurationEntityResult)
            }
        }
    }

    /**
     * Returns (null, null) for an empty list, so no timing or success is reported. Otherwise it
     * times the load: a start of 1000 and an end of 1250 give 250 ms, and success becomes false if
     * the loader threw.
     */
    private suspend fun fetchProducts(allProducts: List<String>): ProductsLoadingResult {
        if (allProducts.isEmpty()) {
            return ProductsLoadingResult(null, null)
        }

        val start = System.currentTimeMillis()
        var success = true

        try {
            productsLoader.fetchProducts(allProducts)
        } catch (e: Exception) {
            success = false
            logger.w("Failed to fetch localized products: ${e.message}")
        }

        val end = System.currentTimeMillis()

        return ProductsLoadingResult(end - start, success)
    }

    /**
     * Builds trigger-to-bundle pairs; associate keeps the last bundle for a repeated trigger, so
     * only that bundle is saved for it.
     */
    private suspend fun processConfigurationResult(configurationEntityResult: ConfigurationEntityResult.Success) {
        val organizationId = configurationEntityResult.organizationID
        identityManager.setOrganizationId(organizationId)
        val bundles = configurationEntityResult.items.associate { it.trigger to it.bundle }
        bundleRepository.saveBundles(bundles.values.toList())

        // Update analytics with the segment configuration, so we can send core helium events.
        withContext(Dispatchers.Main) {
            // Runs on the main dispatcher and passes the configuration's write key and endpoint,
            // so core analytics can send events once this has run.
            CoreAnalytics.initialize(
                context,
                configurationEntityResult.analyticsEntity.segmentBrowserWriteKey,
                configurationEntityResult.analyticsEntity.segmentAnalyticsEndpoint,
                getExperimentInfoForTrigger = { this@HeliumImpl.getExperimentInfoForTrigger(it) }
            )
        }
    }

    /**
     * Downloading is emitted before any network work. The final state is emitted only after the
     * configuration is processed and the result event is dispatched, so an observer that sees
     * DownloadSuccess can already query triggers.
     */
    private suspend fun fetchConfigurationAndBundles(initializeStartTime: Long) {
        logger.i("Helium configuration download is starting...")
        _downloadState.emit(HeliumConfigStatus.Downloading)
        CoreAnalytics.updateCoreAnalytics(HeliumConfigStatus.Downloading)

        // Cached bundle ids are sent with the request; a repository Failure counts as having none.
        val bundleIds = when (val result = bundleRepository.getBundles()) {
            is BundlesEntityResult.Failure -> emptyList()
            is BundlesEntityResult.Success -> result.bundles
        }

        // The request carries the resolved user id, the user context, the cached bundle ids and
        // the tracker's allocation history. Reading the tracker here creates it if it has not been
        // created yet.
        val remoteConfigInput = RemoteConfigInput(
            apiKey = clientApiKey,
            userId = identityManager.getResolvedUserId(),
            userContext = identityManager.getUserContext(context),
            existingBundleIds = bundleIds,
            experimentAllocationHistory = experimentAllocationTracker.buildAllocationHistoryRequestPayload(),
        )

        when (val result =
            configurationRepository.fetch(remoteConfigInput, this::fetchProducts)) {
            is ConfigurationEntityResult.Failure -> {
                // On a hard failure the state goes straight to DownloadFailure and no remote
                // configuration is processed. Only a local configuration, if one loaded, can then
                // supply paywalls.
                _downloadState.emit(HeliumConfigStatus.DownloadFailure)
                CoreAnalytics.updateCoreAnalytics(HeliumConfigStatus.DownloadFailure)
                logger.e("Helium configuration download failed")

                // Uses failure analytics that are separate from the instance built in start, and
                // identifies the user again before tracking the error.
                val analytics = CoreAnalyticsImpl(
                    context,
                    coreAnalytics = with(CoreAnalytics) { context.getFailureAnalytics() },
                    getCoreAnalyticsData = { BaseCoreAnalyticsData.default },
                    getExperimentInfoForTrigger = { this.getExperimentInfoForTrigger(it) }
                )
                identifyUser(analytics)

                val metrics = result.metrics
                // The error event is both tracked by these analytics and passed to onHeliumEvent.
                // totalInitializeTimeMS counts from start(): a start at 10000 and a failure
                // at 13500 give 3500.
                val heliumEvent = PaywallsDownloadError(
                    timestamp = System.currentTimeMillis(),
                    error = result.error.localizedMessage.orEmpty(),
                    configDownloaded = metrics.configDownloaded,
                    downloadTimeTakenMS = metrics.downloadTimeTakenMS,
                    bundleDownloadTimeMS = metrics.bundleDownloadTimeMS,
                    numBundles = metrics.numBundles,
                    numBundlesNotDownloaded = metrics.numBundlesNotDownloaded,
                    numAttempts = metrics.numAttempts,
                    numBundleAttempts = metrics.numBundleAttempts,
                    totalInitializeTimeMS = System.currentTimeMillis() - initializeStartTime
                )
                analytics.trackEvent(heliumEvent)
                this.onHeliumEvent(heliumEvent)
            }

            is ConfigurationEntityResult.Success -> {
                // Track if we got remote config (no fallback result)
                if (result.fallbackResult == null) {
                    remoteFetchSucceeded.set(true)
                }
                // A Success that carries a fallbackResult means the remote config was not
                // obtained. Its configuration is still processed, but the state ends as
                // DownloadFailure.
                val didDownloadSucceed = result.fallbackResult == null
                processConfigurationResult(result)
                val newState =
                    if (didDownloadSucceed) HeliumConfigStatus.DownloadSuccess else HeliumConfigStatus.DownloadFailure
                // Core analytics learn the final state before listeners and the state flow do.
                CoreAnalytics.updateCoreAnalytics(newState)
                logger.i("Helium configuration download successfully")

                val metrics = result.metrics
                logger.i("Config metrics $metrics")

                if (result.fallbackResult != null) {
                    // The fallback case reports PaywallsDownloadError with the fallback's message
                    // through onHeliumEvent only, with no separate analytics instance.
                    this.onHeliumEvent(
                        PaywallsDownloadError(
                            timestamp = System.currentTimeMillis(),
                            error = result.fallbackResult.errorMessage,
                            configDownloaded = metrics.configDownloaded,
                            downloadTimeTakenMS = metrics.downloadTimeTakenMS,
                            bundleDownloadTimeMS = metrics.bundleDownloadTimeMS,
                            numBundles = metrics.numBundles,
                            numBundlesNotDownloaded = metrics.numBundlesNotDownloaded,
                            numAttempts = metrics.numAttempts,
                            numBundleAttempts = metrics.numBundleAttempts,
                            totalInitializeTimeMS = System.currentTimeMillis() - initializeStartTime
                        )
                    )
                } else {
                    // Downloaded successfully.
                    val heliumEvent = PaywallsDownloadSuccess(
                        timestamp = System.currentTimeMillis(),
                        downloadTimeTakenMS = metrics.downloadTimeTakenMS,
                        bundleDownloadTimeMS = metrics.bundleDownloadTimeMS,
                        localizedPriceTimeMS = result.productsLoadingResult?.localizedPriceTimeMS,
                        localizedPriceSuccess = result.productsLoadingResult?.localizedPriceSuccess,
                        numBundles = metrics.numBundles,
                        numBundlesFromCache = metrics.numBundlesFromCache,
                        numAttempts = metrics.numAttempts,
                        numBundleAttempts = metrics.numBundleAttempts,
                        uncachedBundleSizeKB = metrics.uncachedBundleSizeKB,
                        totalInitializeTimeMS = System.currentTimeMillis() - initializeStartTime
                    )
                    this.onHeliumEvent(heliumEvent)
                }

                // Emitted last. From here, getPaywallInfo, fetchedTriggerKeys and the
                // experiment lists return data. updatePersistedEntitlements then runs after both
                // plain and fallback successes.
                _downloadState.emit(newState)

                // Update persisted entitlements after successful configuration fetch
                updatePersistedEntitlements()
            }
        }
    }

    /**
     * Returns null until DownloadSuccess or when the trigger is missing; a missing template name
     * is reported as unknown. The PaywallOpen handler uses this null to decide its clear flag.
     */
    override fun getPaywallInfo(trigger: String): PaywallInfo? =
        if (_downloadState.value != HeliumConfigStatus.DownloadSuccess) {
            null
        } else {
            val result = configurationRepository.findByTrigger(trigger)
            when (result) {
                is PaywallTriggerEntityResult.Success -> {
                    PaywallInfo(
                        paywallTemplateName = result.entity.templateName ?: "unknown",
                        shouldShow = result.entity.shouldShow
                    )
                }

                else -> null
            }
        }

    /**
     * Runs the full three-tier lookup, so shouldShow is also true when only a local or fallback
     * paywall is available. isFallback and the reason let callers tell these cases apart.
     */
    override fun canShowPaywallFor(trigger: String): CanShowPaywallResult {
        val (entityAndContent, paywallUnavailableReason) = fetchEntityAndContent(trigger)
        return CanShowPaywallResult(
            canShow = entityAndContent != null,
            isFallback = entityAndContent?.isFallback,
            paywallUnavailableReason = paywallUnavailableReason,
        )
    }

    /**
     * Null means no successful download yet, which is distinct from an empty trigger list.
     */
    override val fetchedTriggerKeys: List<String>? get() {
        // Return null if configuration hasn't been downloaded yet
        return if (_downloadState.value != HeliumConfigStatus.DownloadSuccess) {
            null
        } else {
            configurationRepository.getAllTriggers()
        }
    }

    /**
     * Maps the entity without enrollment details. The tracker uses this path, so its own lookups
     * skip hydrateExperimentInfo, which calls back into the tracker.
     */
    private fun getRawExperimentInfo(trigger: String): ExperimentInfo? {
        val result = configurationRepository.findByTrigger(trigger)
        return when (result) {
            is PaywallTriggerEntityResult.Failure -> null
            is PaywallTriggerEntityResult.Success -> experimentMapper.map(result.entity)
        }
    }

    override fun getExperimentInfoForTrigger(trigger: String): ExperimentInfo? {
        // Null when the trigger is missing or the mapper returns null for its entity.
        val experimentInfo = getRawExperimentInfo(trigger) ?: return null

        return hydrateExperimentInfo(experimentInfo)
    }

    /**
     * Keeps one ExperimentInfo per experimentId among actively enrolled experiments, skipping
     * infos that have no experiment id.
     */
    override fun enrolledExperiments(): List<ExperimentInfo>? {
        if (_downloadState.value != HeliumConfigStatus.DownloadSuccess) return null

        val allTriggers = configurationRepository.getAllTriggers()
        val experimentsMap = mutableListOf<ExperimentInfo>()

        allTriggers.forEach { trigger ->
            val experimentInfo = getExperimentInfoForTrigger(trigger)
            if (experimentInfo == null || experimentInfo.experimentId.isNullOrEmpty()) return@forEach
            if (experimentInfo.enrollmentStatus != ExperimentEnrollmentStatus.activeEnrollment) {
                return@forEach
            }

            // Check if we already have this experimentId in the map
            if (experimentInfo.enrolledTrigger == trigger) {
                // The enrolled trigger's info replaces any earlier entry for its experiment;
                // otherwise the first info seen is kept. For example, with triggers a and b in
                // experiment X and enrollment via b, a is added first, then b removes it and takes
                // its place.
                experimentsMap.removeAll { it.experimentId == experimentInfo.experimentId }
            }
            val existingExperiment = experimentsMap.any {
                it.experimentId == experimentInfo.experimentId
            }
            if (!existingExperiment) {
                experimentsMap.add(experimentInfo)
            }
        }

        return experimentsMap
    }

    /**
     * Uses the same deduplication as enrolledExperiments but without the activeEnrollment filter,
     * so experiments the user is not enrolled in are included too.
     */
    override fun allExperiments(): List<ExperimentInfo>? {
        if (_downloadState.value != HeliumConfigStatus.DownloadSuccess) return null

        val allTriggers = configurationRepository.getAllTriggers()
        val experimentsMap = mutableListOf<ExperimentInfo>()

        allTriggers.forEach { trigger ->
            val experimentInfo = getExperimentInfoForTrigger(trigger)
            if (experimentInfo == null || experimentInfo.experimentId.isNullOrEmpty()) return@forEach

            // Check if we already have this experimentId in the map
            if (experimentInfo.enrolledTrigger == trigger) {
                experimentsMap.removeAll { it.experimentId == experimentInfo.experimentId }
            }
            val existingExperiment = experimentsMap.any {
                it.experimentId == experimentInfo.experimentId
            }
            if (!existingExperiment) {
                experimentsMap.add(experimentInfo)
            }
        }

        return experimentsMap
    }

    /**
     * Takes a baseExperimentInfo and returns a baseExperimentInfo that describes the not just the experiment being presented,
     * but also other enrolledTrigger, enrolledAt and isEnrolled.
     *
     * This is useful in two contexts:
     * 1. Analytics, we want to know the allocation of a user to an experiment when they were allocated to de experiment (and *not* a presented experiment).
     * 2. "publicAPI", to allow users to understand their own allocations.
     */
    private fun hydrateExperimentInfo(experimentInfo: ExperimentInfo): ExperimentInfo {
        // Enrollment details are looked up by the presented trigger and its experiment id. The
        // returned copy keeps every other field of experimentInfo unchanged.
        val enrollmentDetails = experimentAllocationTracker.getEnrollmentDetails(
            trigger = experimentInfo.trigger,
            experimentID = experimentInfo.experimentId
        )

        // Find all triggers in the same experiment
        val allTriggersInExperiment = findAllTriggersForExperiment(
            experimentId = experimentInfo.experimentId
        )

        return experimentInfo.copy(
            enrolledTrigger = enrollmentDetails.enrolledTrigger,
            allTriggers = allTriggersInExperiment,
            enrolledAt = enrollmentDetails.enrolledAt,
            isEnrolled = enrollmentDetails.isEnrolled,
        )
    }

    /**
     * Returns null for a null id. Otherwise it scans and remaps every trigger, and
     * enrolledExperiments and allExperiments hydrate each trigger, so those calls repeat this scan
     * once per trigger.
     */
    private fun findAllTriggersForExperiment(experimentId: String?): List<String>? {
        experimentId ?: return null

        val allTriggers = configurationRepository.getAllTriggers()
        val matchingTriggers = mutableListOf<String>()

        allTriggers.forEach { trigger ->
            val result = configurationRepository.findByTrigger(trigger)
            if (result is PaywallTriggerEntityResult.Success) {
                val experiment = experimentMapper.map(result.entity)
                if (experiment?.experimentId == experimentId) {
                    matchingTriggers += trigger
                }
            }
        }

        return matchingTriggers
    }

    override fun setLightDarkModeOverride(mode: HeliumLightDarkMode) {
        // Sets Helium.uiMode and does not depend on download state.
        Helium.uiMode = mode
    }

    override suspend fun hasAnyActiveSubscription(includeNonRenewing: Boolean): Boolean {
        return productsLoader.hasAnyActiveSubscription(includeNonRenewing)
    }

    override suspend fun hasAnyEntitlement(): Boolean {
        return productsLoader.hasAnyEntitlement()
    }

    /**
     * Checks only the remote entity. Null means the trigger is absent from the remote
     * configuration, and false means it was found but the user is not entitled.
     */
    override suspend fun hasEntitlementForPaywall(trigger: String): Boolean? {
        val result = configurationRepository.findRemoteEntityByTrigger(trigger)

        return when (result) {
            is PaywallTriggerEntityResult.Success -> {
                return productsLoader.hasEntitlement(result.entity.products)
            }

            is PaywallTriggerEntityResult.Failure -> null
        }
    }

    /**
     * While the download is NotYetDownloaded or Downloading, it answers from persisted storage
     * written by updatePersistedEntitlements. Afterwards it uses the full three-tier lookup, so
     * the products of a local or fallback paywall may be the ones checked.
     */
    override fun hasEntitlementForPaywallSync(trigger: String): Boolean? {
        // If paywalls haven't finished downloading yet, fall back to persisted storage
        if (_downloadState.value != HeliumConfigStatus.DownloadSuccess &&
            _downloadState.value != HeliumConfigStatus.DownloadFailure
        ) {
            return persistedEntitlementStorage.get(trigger)
        }

        val (entityAndContent, _) = fetchEntityAndContent(trigger)
        val products = entityAndContent?.entity?.products

        return if (products != null) {
            productsLoader.hasEntitlementSync(products)
        } else {
            null
        }
    }

    /**
     * Accepts only URIs with host helium-test, and only after initialization. A trigger query
     * parameter takes precedence; otherwise puid is resolved to a trigger through the
     * configuration. Presentation uses dontShowIfAlreadyEntitled false, so entitled users still
     * see the paywall.
     */
    override fun handleDeepLink(uri: String?): Boolean {
        if (uri == null) return false

        if (!Helium.isInitialized()) {
            logger.w("Must initialize before calling handleDeepLink")
            return false
        }

        val parsedUri = try {
            Uri.parse(uri)
        } catch (e: Exception) {
            logger.w("Failed to parse deep link URI: $uri")
            return false
        }

        // Check for our host
        if (parsedUri.host != "helium-test") {
            return false
        }

        // Extract trigger from query parameter
        var trigger = parsedUri.getQueryParameter("trigger")

        // check if its a paywall template id
        if (trigger.isNullOrEmpty()) {
            // An unknown uuid returns false immediately, while an absent uuid falls through to the
            // missing-parameter warning below.
            val uuid = parsedUri.getQueryParameter("puid")
            if (!uuid.isNullOrEmpty()) {
                val result = configurationRepository.findByUUID(uuid)
                when (result) {
                    is PaywallTriggerEntityResult.Success ->
                        trigger = result.entity.trigger
                    is PaywallTriggerEntityResult.Failure -> {
                        logger.w("Test link paywall UUID not found in configuration: $uuid. Paywalls might not have finished downloading.")
                        return false
                    }
                }
            }
        }

        // The true result reports only that a trigger was found and presentation was requested.
        if (!trigger.isNullOrEmpty()) {
            logger.i("Handling test deep link with trigger: $trigger")
            Helium.presentPaywall(
                trigger = trigger,
                config = PaywallPresentationConfig(dontShowIfAlreadyEntitled = false)
            )
            return true
        }

        logger.w("Test link missing 'trigger' or 'puid' query parameter: $uri")
        return false
    }

    override fun disableRestoreFailedDialog() {
        restorePurchaseConfig.disableRestoreFailedDialog()
    }

    override fun setCustomRestoreFailedStrings(customTitle: String?, customMessage: String?, customCloseButtonText: String?) {
        restorePurchaseConfig.setCustomRestoreFailedStrings(customTitle, customMessage, customCloseButtonText)
    }

    /**
     * Cancels the scope itself, not just its children, so coroutines launched on it afterwards
     * will not run.
     */
    internal fun cancelAllJobs() {
        coroutineScope.cancel()
    }

    /**
     * The tracker's reset is called regardless of the flags, with clearExperimentAllocations
     * passed through to it.
     */
    internal fun resetInternal(
        clearExperimentAllocations: Boolean,
        clearHeliumEventListeners: Boolean
    ) {
        // Clear experiment allocation data if requested
        experimentAllocationTracker.reset(clearExperimentAllocations)

        if (clearHeliumEventListeners) {
            // The snapshot and clear happen under the list's lock, and listener removal happens
            // outside it. Managers already collected give null and are skipped, and managers
            // created later keep their listeners.
            val managers = synchronized(paywallManagers) {
                val snapshot = paywallManagers.toList()
                paywallManagers.clear()
                snapshot
            }
            managers.forEach { weakRef ->
                weakRef.get()?.lifecycleListener?.removeAllListeners()
            }
        }
    }

    /**
     * Updates persisted entitlements for all triggers.
     * Called when entitlements change or config is fetched.
     */
    private fun updatePersistedEntitlements() {
        // Stores results only for triggers found in the remote configuration; setAll receives an
        // empty map when there are none. This runs from the purchases-changed callback and after
        // every config Success, including fallback ones.
        val allTriggers = configurationRepository.getAllTriggers()
        val entitlements = mutableMapOf<String, Boolean>()

        allTriggers.forEach { trigger ->
            val result = configurationRepository.findRemoteEntityByTrigger(trigger)
            if (result is PaywallTriggerEntityResult.Success) {
                val products = result.entity.products
                // Uses the synchronous entitlement check so this method can run from the
                // non-suspending purchases callback.
                entitlements[trigger] = productsLoader.hasEntitlementSync(products)
            }
        }

        persistedEntitlementStorage.setAll(entitlements)
    }
}
