package com.velnelia.paywall.core

import android.app.ActivityOptions
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle

import com.velnelia.paywall.core.analytics.CoreAnalytics
import com.velnelia.paywall.core.client.HeliumClient
import com.velnelia.paywall.core.domain.BundleRepositoryImpl
import com.velnelia.paywall.core.domain.HeliumConfigurationRepositoryImpl
import com.velnelia.paywall.core.domain.NetworkConnectionManagerImpl
import com.velnelia.paywall.core.domain.datasource.BundleLocalDataSourceImpl
import com.velnelia.paywall.core.domain.datasource.BundleRemoteDataSourceImpl
import com.velnelia.paywall.core.event.HeliumEventListener
import com.velnelia.paywall.core.event.PaywallEventHandlers
import com.velnelia.paywall.core.event.PaywallOpenFailed
import com.velnelia.paywall.core.event.PaywallUnavailableReason
import com.velnelia.paywall.core.identity.mapper.CodableUserContextMapper
import com.velnelia.paywall.core.logger.HeliumLogLevel
import com.velnelia.paywall.core.service.HeliumPaywallServiceImpl
import com.velnelia.paywall.core.transaction.HeliumTransactionManager
import com.velnelia.paywall.core.utils.StubHelium
import com.velnelia.paywall.delegate.BillingClientManager
import com.velnelia.paywall.delegate.PlayStorePaywallDelegate
import com.velnelia.paywall.ui.HeliumPaywallActivity
import com.velnelia.paywall.ui.PaywallNotShownReason
import com.velnelia.paywall.ui.PaywallPresentationResult
import com.velnelia.paywall.ui.preparePaywallPresentation

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.flow.Flow

/**
 * The main entry point for the Helium SDK.
 * This interface combines all paywall-related functionalities.
 */
interface Helium : HeliumEventLifecycleListener, HeliumExperiment, HeliumEntitlement {
    fun getPaywallInfo(trigger: String): PaywallInfo?

    /**
     * Checks if a paywall can be shown for the specified trigger based on the downloaded configuration.
     * @param trigger The name of the paywall trigger to check.
     * @return A [CanShowPaywallResult] indicating whether a paywall can be shown and, if not, the reason why.
     */
    fun canShowPaywallFor(trigger: String): CanShowPaywallResult
    fun setCustomRestoreFailedStrings(customTitle: String? = null, customMessage: String? = null, customCloseButtonText: String? = null)
    fun disableRestoreFailedDialog()
    fun setLightDarkModeOverride(mode: HeliumLightDarkMode)

    /// This method is deprecated.
    @Deprecated("This method will be removed in a future release.")
    fun handleDeepLink(uri: String?): Boolean

    fun hasEntitlementForPaywallSync(trigger: String): Boolean?

    /// The trigger keys (e.g. `onboarding`) currently fetched for this app.
    val fetchedTriggerKeys: List<String>?

    val downloadStatus: Flow<HeliumConfigStatus>

    companion object {
        // Volatile so that unsynchronized reads in shared and isInitialized see writes made
        // inside the synchronized initialize and resetHelium.
        @Volatile
        private var _shared: Helium? = null

        var activityTracker: ActivityLifecycleTracker? = null
            private set

        private var applicationContext: Context? = null
        private var lastUsedApiKey: String? = null

        // These hold the callbacks of the current presentation between presentPaywall and the
        // paywall activity. Reset and tearDown set them back to null.
        internal val transientEventListener = AtomicReference<HeliumEventListener?>()
        internal val transientPaywallNotShownListener = AtomicReference<((PaywallNotShownReason) -> Unit)?>()
        internal val transientOnEntitledListener = AtomicReference<(() -> Unit)?>()

        val identity: HeliumIdentity = HeliumIdentityImpl()

        /**
         * Get experiment allocation tracking interface
         */
        val experiments: HeliumExperiment
            get() = _shared ?: HeliumExperiment.unInitialized

        /**
         * Get entitlement checking interface
         */
        val entitlements: HeliumEntitlement
            get() = _shared ?: HeliumEntitlement.unInitialized

        internal val _config = HeliumSdkConfig()

        val config: IHeliumSDKConfig
            get() = _config
        // Before initialization, the stub collects lifecycle listeners, and initialize moves them
        // to the real instance.
        private var _stubHelium: Helium = StubHelium()

        // SANDBOX stays in effect until initialize runs. The default argument of initialize is
        // PRODUCTION.
        internal var environment: HeliumEnvironment = HeliumEnvironment.SANDBOX
        internal var uiMode: HeliumLightDarkMode = HeliumLightDarkMode.SYSTEM

        /**
         * Presents a paywall programmatically
         *
         * @param trigger The paywall trigger name
         * @param config Configuration for paywall presentation
         * @param onEntitled Callback when user is already entitled (skips paywall)
         * @param eventListener Optional event listener scoped to this paywall
         * @param onPaywallNotShown Optional callback invoked when the paywall cannot be shown
         */
        fun presentPaywall(
            trigger: String,
            config: PaywallPresentationConfig = PaywallPresentationConfig.default,
            onEntitled: (() -> Unit)? = null,
            eventListener: PaywallEventHandlers? = null,
            onPaywallNotShown: ((PaywallNotShownReason) -> Unit)? = null,
        ) {
            // Only one paywall is shown at a time. The failure goes to the caller's listener, the
            // shared listeners and onPaywallNotShown, and the transient listeners are left alone so
            // they still belong to the paywall already on screen.
            if (HeliumPaywallActivity.isPaywallPresented) {
                // A paywall is already presented and we won't present another simultaneously
                val unavailableReason = PaywallUnavailableReason.ALREADY_PRESENTED
                val openFailed = PaywallOpenFailed(
                    paywallUnavailableReason = unavailableReason.rawValue,
                    error = "Paywall has already been presented!",
                    triggerName = trigger,
                    loadingBudgetInMs = config.loadingBudgetInMs,
                    loadTimeTakenInMs = null,
                    isSecondTry = false,
                    paywallName = "",
                    timestamp = System.currentTimeMillis()
                )
                eventListener?.onHeliumEvent(openFailed)
                shared.onHeliumEvent(openFailed)
                onPaywallNotShown?.invoke(PaywallNotShownReason.Error(unavailableReason))
                return
            }

            // Use the provided context, or fall back to application context
            val context = config.fromActivityContext
                ?: applicationContext
                ?: run {
                    // applicationContext is set only by initialize or initializeForTesting, so a
                    // missing context before initialization is reported as NOT_INITIALIZED.
                    val unavailableReason = if (isInitialized()) {
                        PaywallUnavailableReason.MISSING_CONTEXT
                    } else {
                        PaywallUnavailableReason.NOT_INITIALIZED
                    }
                    val message = if (isInitialized()) {
                        "No activity context or application context available."
                    } else {
                        "Helium is not initialized."
                    }

                    val openFailed = PaywallOpenFailed(
                        paywallUnavailableReason = unavailableReason.rawValue,
                        error = message,
                        triggerName = trigger,
                        loadingBudgetInMs = config.loadingBudgetInMs,
                        loadTimeTakenInMs = null,
                        isSecondTry = false,
                        paywallName = "",
                        timestamp = System.currentTimeMillis()
                    )
                    eventListener?.onHeliumEvent(openFailed)
                    shared.onHeliumEvent(openFailed)
                    onPaywallNotShown?.invoke(PaywallNotShownReason.Error(unavailableReason))
                    return
                }

            // Transient listeners are stored only on success, so a failed prepare never replaces
            // the callbacks of a paywall that is already showing.
            when (val result = preparePaywallPresentation(context, trigger, config, eventListener)) {
                is PaywallPresentationResult.Success -> {
                    // Store listeners transiently for the presented paywall
                    transientEventListener.set(eventListener)
                    transientPaywallNotShownListener.set(onPaywallNotShown)
                    transientOnEntitledListener.set(onEntitled)

                    continueWithResult(result.intent, context, config)
                }
                is PaywallPresentationResult.Failure -> {
                    // An already-entitled user goes to onEntitled only when one was given;
                    // otherwise that case reaches onPaywallNotShown like any other failure.
                    if (result.reason is PaywallNotShownReason.AlreadyEntitled && onEntitled != null) {
                        onEntitled()
                    } else {
                        onPaywallNotShown?.invoke(result.reason)
                    }
                }
            }
        }

        private fun continueWithResult(
            intent: Intent,
            context: Context,
            config: PaywallPresentationConfig,
        ) {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. An
            // activity context passed in through the config is never equal to the stored
            // application context, so it gets no flag.
            if (context == applicationContext) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Only SLIDE_UP uses a custom animation. A null bundle keeps the system default
            // transition.
            val animationBundle: Bundle? = when (config.presentationStyle) {
                HeliumPresentationStyle.SLIDE_UP -> {
                    ActivityOptions.makeCustomAnimation(
                        context,
                        R.anim.slide_in_up,
                        R.anim.no_animation
                    ).toBundle()
                }
                else -> null
            }
            context.startActivity(intent, animationBundle)
        }

        /**
         * Immediately hide the most recently presented paywall.
         */
        fun hidePaywall() {
            HeliumPaywallActivity.finishMostRecent()
        }

        /**
         * Immediately hide all paywalls.
         */
        fun hideAllPaywalls() {
            HeliumPaywallActivity.finishAll()
        }

        /**
         * Get the shared instance of Helium SDK
         */
        val shared: Helium get() {
            // If not initialized, this returns the stub and logs a warning on every call.
            return _shared ?: _stubHelium.apply {
                config.logger.w("Helium has not been initialized yet. Some operations will be ignored or deferred until Helium.initialize() is called. See: https://docs.velnelia.com/sdk/quickstart-android#initialize-helium")
            }
        }

        fun isInitialized(): Boolean {
            return _shared != null
        }

        /**
         * Initialize the Helium SDK
         */
        @Synchronized
        fun initialize(context: Context, apiKey: String, environment: HeliumEnvironment = HeliumEnvironment.PRODUCTION) {
            // Repeated calls are ignored. Call resetHelium first to initialize again.
            if (isInitialized()) {
                _config.logger.w("Helium already initialized, ignoring subsequent call. Use resetHelium if you need to initialize again.")
                return
            }

            // Only the application context is kept in the companion object.
            applicationContext = context.applicationContext
            lastUsedApiKey = apiKey

            _config.apply {
                // A delegate set by the host app is kept. The activity tracker is created once,
                // survives resetHelium, and is cleared only by tearDown.
                if (!isDelegateInitialized()) {
                    if (activityTracker == null) {
                        // This cast assumes the application context is an Application and throws
                        // otherwise.
                        val app = context.applicationContext as Application
                        activityTracker = ActivityLifecycleTracker(app)
                    }
                    heliumPaywallDelegate = PlayStorePaywallDelegate(
                        activityProvider = { activityTracker },
                        context = context,
                        logger = _config.logger,
                        consumableIds = consumableIds
                    )
                }
            }

            Helium.environment = environment

            val isDebuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            // An explicitly set log level is kept. Only debuggable builds get INFO by default.
            if (!_config.isLogLevelExplicitlySet() && isDebuggable) {
                _config.logger.logLevel = HeliumLogLevel.INFO
            }

            // Debuggable builds always run in SANDBOX, whatever environment was passed.
            if (isDebuggable && Helium.environment != HeliumEnvironment.SANDBOX) {
                _config.logger.w("HeliumEnvironment.PRODUCTION supplied but debug build detected, forcing HeliumEnvironment.SANDBOX.")
                Helium.environment = HeliumEnvironment.SANDBOX
            }

            val apiEndpoint = _config.customApiEndpoint ?: "https://api-v2.velnelia.com/"
            val heliumClient = HeliumClient.create(apiEndpoint)
            val heliumPaywallService = HeliumPaywallServiceImpl(heliumClient.httpClient)

            // Identity values set before initialization are carried into the identity manager.
            // identity outlives resets unless its traits are cleared.
            val currentIdentity = identity
            HeliumIdentityManager.initialize(
                context = context,
                customUserId = currentIdentity.userId,
                heliumUserTraits = currentIdentity.getUserTraits()
            )
            HeliumIdentityManager.shared.customObfuscatedAccountId = currentIdentity.obfuscatedAccountId
            HeliumIdentityManager.shared.customObfuscatedProfileId = currentIdentity.obfuscatedProfileId
            // A RevenueCat user id is applied only when one was set.
            currentIdentity.revenueCatAppUserId?.let {
                HeliumIdentityManager.shared.setRevenueCatAppUserId(it)
            }

            val bundleRepository = BundleRepositoryImpl(context = context, logger = _config.logger)
            val bundleRemoteDataSource =
                BundleRemoteDataSourceImpl(heliumPaywallService = heliumPaywallService)
            val bundleLocalDataSource = BundleLocalDataSourceImpl(
                context = context,
                fallbackFileName = _config.customFallbacksFileName,
                fallbacksJsonOverride = _config.fallbacksJsonOverride,
                logger = _config.logger
            )
            val networkConnectionManager = NetworkConnectionManagerImpl(context)

            val userContextCodableAdapter = CodableUserContextMapper.create()

            val heliumConfigurationRepository = HeliumConfigurationRepositoryImpl(
                remoteDataSource = bundleRemoteDataSource,
                localDataSource = bundleLocalDataSource,
                networkManager = networkConnectionManager,
                logger = _config.logger,
                userContextMapper = userContextCodableAdapter
            )

            val restorePurchaseConfig = RestorePurchaseConfig()

            val instance = HeliumImpl(
                clientApiKey = apiKey,
                context = context,
                bundleRepository = bundleRepository,
                identityManager = HeliumIdentityManager.shared,
                configurationRepository = heliumConfigurationRepository,
                logger = _config.logger,
                restorePurchaseConfig = restorePurchaseConfig,
            )

            // Assign the instance before moving pending listeners, so they are added to the real
            // instance and shared stops returning the stub.
            _shared = instance

            // Move listeners registered before initialization to the real instance
            (_stubHelium as? StubHelium)?.let { stub ->
                stub.pendingLifecycleListeners.forEach { (lifecycleOwner, listener) ->
                    if (lifecycleOwner != null) {
                        _shared?.addHeliumEventListener(lifecycleOwner, listener)
                    } else {
                        _shared?.addHeliumEventListener(listener)
                    }
                }
                // Clear the list so a later initialize after a reset does not register these
                // listeners twice.
                stub.pendingLifecycleListeners.clear()
            }

            // The delegate is notified only after _shared is set.
            _config.heliumPaywallDelegate.onHeliumInitialized()
            // Initialize transaction manager
            try {
                // A failure here is only logged. The SDK stays initialized without the transaction
                // manager.
                val billingClientManager = BillingClientManager.getInstance(context)
                HeliumTransactionManager.configure(context, billingClientManager)
            } catch (e: Exception) {
                e.printStackTrace()
                _config.logger.e("Transaction manager initialization failed")
            }
        }

        /**
        * Reset Helium to its uninitialized state.
        * @param clearHeliumEventListeners Boolean -- reset all listeners as well.
        * @param autoInitialize Boolean -- after resetting, automatically reinitialize the SDK.
        * @param onComplete Function -- a function to call after reset has completed.
        * @param clearUserTraits Boolean -- clear any existing user traits
        * @param clearExperimentAllocations Boolean -- clear previous experiment allocations for this user
        * */
        @Synchronized
        fun resetHelium(
            clearHeliumEventListeners: Boolean = false,
            autoInitialize: Boolean = false,
            onComplete: (() -> Unit)? = null,
            clearUserTraits: Boolean = true,
            clearExperimentAllocations: Boolean = false
        ) {
            if (!isInitialized()) {
                _config.logger.w("Helium has not been initialized. There is nothing to reset.")
                return
            }

            // Transient listeners are cleared before the instance is torn down, so no callback
            // from a closed paywall is kept.
            transientEventListener.set(null)
            transientPaywallNotShownListener.set(null)
            transientOnEntitledListener.set(null)

            (_shared as? HeliumImpl)?.resetInternal(
                clearExperimentAllocations = clearExperimentAllocations,
                clearHeliumEventListeners = clearHeliumEventListeners
            )
            (_shared as? HeliumImpl)?.cancelAllJobs()

            (identity as? HeliumIdentityImpl)?.reset(clearUserTraits)

            // _shared must be null before re-initializing, because initialize returns early while
            // an instance exists.
            _shared = null

            CoreAnalytics.reset()

            BillingClientManager.reset()
            HeliumTransactionManager.reset()
            HeliumIdentityManager.reset()

            if (autoInitialize) {
                val key = lastUsedApiKey
                val context = applicationContext
                if (key != null && context != null) {
                    // This reuses the stored environment, which may already have been forced to
                    // SANDBOX on a debuggable build. If no key or context was stored, nothing is
                    // re-initialized and no message is logged.
                    initialize(context, key, environment)
                }
            } else {
                _config.logger.i("Helium reset success. You need to call Helium.initialize() again to use the SDK.")
            }
            // This runs on the reset path whether or not re-initialization happened, and still
            // inside the lock. It is not called when there was nothing to reset.
            onComplete?.invoke()
        }

        /** @suppress For testing only. Inject a pre-configured Helium instance, bypassing normal initialization. */
        internal fun initializeForTesting(context: Context, heliumInstance: Helium) {
            applicationContext = context.applicationContext
            // This bypasses delegate setup, identity setup and the move of pending listeners.
            _shared = heliumInstance
        }

        /** @suppress For testing only. Clears _shared and associated lifecycle state without HeliumIdentity.reset(). */
        internal fun tearDown() {
            (_shared as? HeliumImpl)?.cancelAllJobs()
            _shared = null
            transientEventListener.set(null)
            transientPaywallNotShownListener.set(null)
            transientOnEntitledListener.set(null)
            // Unlike resetHelium, this also drops the activity tracker, stored key and context, so
            // the next initialize starts from nothing.
            activityTracker = null
            applicationContext = null
            lastUsedApiKey = null
            (_stubHelium as? StubHelium)?.pendingLifecycleListeners?.clear()
        }
    }
}
