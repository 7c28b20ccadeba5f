/*
 * Gathers a snapshot of locale, screen, device and application details, user traits and
 * configuration user state into one value for paywall requests. The companion object holds two
 * process-wide atomic values, and create reads them at the moment it runs. Anything stored there
 * before the call appears in the result; otherwise those fields are null. The three id fields are
 * mutable and create leaves them null, so they can be filled in on the instance afterwards.
 */
package com.velnelia.paywall.core.identity.model

import android.content.Context
import com.velnelia.paywall.core.HeliumConfigurationUserState
import com.velnelia.paywall.core.HeliumUserTraits
import com.velnelia.paywall.core.UserContextPrefetcher
import com.velnelia.paywall.core.identity.BillingStoreConfigResult
import com.velnelia.paywall.core.identity.factory.CodableApplicationInfoFactory
import com.velnelia.paywall.core.identity.factory.CodableDeviceInfoFactory
import com.velnelia.paywall.core.identity.factory.CodableLocaleFactory
import com.velnelia.paywall.core.identity.factory.CodableScreenInfoFactory
import java.util.concurrent.atomic.AtomicReference

/**
 * Data class representing all user context information for paywall requests.
 *
 * This class consolidates:
 * - Locale information
 * - Screen information
 * - Device information
 * - Application information
 * - Additional custom parameters from HeliumUserTraits
 * - Internal Helium session tracking
 */
internal data class CodableUserContext(
    // Configuration-derived values
    val locale: CodableLocale,

    // Collected native values
    val screenInfo: CodableScreenInfo,
    val deviceInfo: CodableDeviceInfo,
    val applicationInfo: CodableApplicationInfo,

    // User traits
    val additionalParams: HeliumUserTraits,

    // Internal Helium session tracking
    var heliumSessionId: String? = null,
    var heliumPersistentId: String? = null,
    var organizationID: String? = null,

    // Platform-specific values
    val appTransactionId: String? = null,
    val isLowPowerMode: Boolean? = null,
    val isGooglePayAvailable: Boolean? = null,

    // User state properties
    val isFirstHeliumSession: Boolean?,
    val heliumFirstSeenDate: Long?,
    val userSeed: Int?,
) {
    /**
     * State here is shared by every instance and thread, and holds only what code outside this
     * class stores in it.
     */
    companion object {
        /**
         * The locale factory gets a lambda over this value. When nothing is stored, that lambda
         * yields null.
         */
        internal val storeConfigResult = AtomicReference<BillingStoreConfigResult?>(null)
        /**
         * Copied as-is into isGooglePayAvailable, so an unset value becomes null rather than
         * false.
         */
        internal val prefetchedGooglePayAvailable = AtomicReference<Boolean?>(null)

        /**
         * Null userTraits becomes an empty HeliumUserTraits. appTransactionId is always null here.
         */
        internal fun create(
            context: Context,
            userTraits: HeliumUserTraits?,
            userState: HeliumConfigurationUserState
        ): CodableUserContext {
            // Each factory is built anew per call, so screen and device values reflect the context
            // at this moment.
            return CodableUserContext(
                locale = CodableLocaleFactory { storeConfigResult.get()?.localeValue }.create(),
                screenInfo = CodableScreenInfoFactory(context).create(),
                deviceInfo = CodableDeviceInfoFactory(context).create(),
                applicationInfo = CodableApplicationInfoFactory(context).create(),
                appTransactionId = null,
                isLowPowerMode = UserContextPrefetcher.getLowPowerMode(context),
                isGooglePayAvailable = prefetchedGooglePayAvailable.get(),
                additionalParams = userTraits ?: HeliumUserTraits(emptyMap()),
                isFirstHeliumSession = userState.isFirstHeliumSession,
                heliumFirstSeenDate = userState.heliumFirstSeenDate,
                userSeed = userState.userSeed,
            )
        }
    }
}
