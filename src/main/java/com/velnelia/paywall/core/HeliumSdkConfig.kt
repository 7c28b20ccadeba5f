/*
 * The one configuration instance behind Helium.config.
 */
package com.velnelia.paywall.core

import com.velnelia.paywall.core.logger.HeliumLogLevel
import com.velnelia.paywall.core.logger.HeliumLogger
import com.velnelia.paywall.delegate.HeliumPaywallDelegate

/**
 * Holds the settings behind IHeliumSDKConfig. logLevel is not stored here but read from and
 * written to the current logger, so replacing logger changes the reported level, while the
 * explicit-set flag stays as it was. purchaseDelegate checks isDelegateInitialized before touching
 * the lateinit delegate, so it answers null instead of throwing when no delegate has been assigned
 * yet.
 */
internal class HeliumSdkConfig : IHeliumSDKConfig {
    override var logger: HeliumLogger = HeliumLogger.stdout

    @Volatile
    private var logLevelExplicitlySet = false

    override var logLevel: HeliumLogLevel
        get() = logger.logLevel
        set(value) {
            logLevelExplicitlySet = true
            logger.logLevel = value
        }

    /**
     * Reading this before assignment throws UninitializedPropertyAccessException; purchaseDelegate
     * guards against that with isDelegateInitialized.
     */
    override lateinit var heliumPaywallDelegate: HeliumPaywallDelegate

    override var customApiEndpoint: String? = null
    override var customFallbacksFileName: String? = null
    override var fallbacksJsonOverride: String? = null
    override var consumableIds: Set<String>? = null
    override var defaultLoadingBudgetInMs: Long = DEFAULT_LOADING_BUDGET_MS
    override var useLoadingState: Boolean = true

    override var heliumPlatform: String? = "android"
    override var heliumSdk: String? = "android"
    override var heliumWrapperSdkVersion: String? = null
    override val heliumSdkVersion: String? = BuildConfig.HELIUM_SDK_VERSION

    override val purchaseDelegate: String?
        get() = if (isDelegateInitialized()) heliumPaywallDelegate.delegateType else null

    override var latestInstallTimestamp: Long? = null

    fun isDelegateInitialized(): Boolean = ::heliumPaywallDelegate.isInitialized

    fun isLogLevelExplicitlySet(): Boolean = logLevelExplicitlySet

    companion object {
        /**
         * The budget used when a PaywallPresentationConfig leaves loadingBudgetInMs null and
         * defaultLoadingBudgetInMs was not changed.
         */
        private const val DEFAULT_LOADING_BUDGET_MS = 2000L
    }
}
