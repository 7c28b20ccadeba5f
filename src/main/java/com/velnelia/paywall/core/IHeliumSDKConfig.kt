/*
 * The SDK settings a host app (or a wrapper such as the Expo bridge) sets through Helium.config
 * before calling Helium.initialize, plus the app facts sent in the user context.
 */
package com.velnelia.paywall.core

import com.velnelia.paywall.core.logger.HeliumLogLevel
import com.velnelia.paywall.core.logger.HeliumLogger
import com.velnelia.paywall.delegate.HeliumPaywallDelegate

interface IHeliumSDKConfig {
    var logger: HeliumLogger

    /**
     * The level of the current logger. Setting it here marks it as explicitly set, so
     * Helium.initialize keeps it on debuggable builds.
     */
    var logLevel: HeliumLogLevel

    /**
     * Handles purchases and restores. When none is set, Helium.initialize sets the Play Store
     * delegate.
     */
    var heliumPaywallDelegate: HeliumPaywallDelegate

    /** Base URL of the configuration API; null means the default endpoint. */
    var customApiEndpoint: String?

    /** Name of the fallbacks file in the app's assets. */
    var customFallbacksFileName: String?

    /** Fallbacks JSON given directly; it takes the place of the fallbacks file. */
    var fallbacksJsonOverride: String?

    /** Product ids the Play Store delegate consumes instead of acknowledging. */
    var consumableIds: Set<String>?

    /** Loading budget of a paywall when the caller gives none. */
    var defaultLoadingBudgetInMs: Long

    /** Whether a paywall load waits, within its budget, for the configuration download. */
    var useLoadingState: Boolean

    val heliumPlatform: String?
    val heliumSdk: String?
    val heliumWrapperSdkVersion: String?
    val heliumSdkVersion: String?

    /** The delegateType of the current delegate, or null when none is set yet. */
    val purchaseDelegate: String?

    /** First install time of the app, read by Helium.initialize. */
    val latestInstallTimestamp: Long?
}
