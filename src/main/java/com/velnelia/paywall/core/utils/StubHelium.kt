/*
 * Stands in for the Helium interface before the SDK is set up. Every query answers with false,
 * null or an empty flow, and the mode and restore-dialog setters do nothing. The only state is
 * pendingLifecycleListeners, a copy-on-write list that collects listener registrations as owner
 * and listener pairs. Fired events are only logged as errors.
 */
package com.velnelia.paywall.core.utils

import androidx.lifecycle.LifecycleOwner
import com.velnelia.paywall.core.CanShowPaywallResult
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.HeliumConfigStatus
import com.velnelia.paywall.core.HeliumLightDarkMode
import com.velnelia.paywall.core.PaywallInfo
import com.velnelia.paywall.core.event.HeliumEvent
import com.velnelia.paywall.core.event.HeliumEventDictionaryMapper
import com.velnelia.paywall.core.event.HeliumEventListener

/**
 * Stub implementation of [Helium] used when the SDK has not been initialized yet.
 * Provides null-safe defaults for all methods.
 */
internal class StubHelium : Helium {

    // Listeners added before init
    internal val pendingLifecycleListeners =
        java.util.concurrent.CopyOnWriteArrayList<Pair<androidx.lifecycle.LifecycleOwner?, HeliumEventListener>>()

    override fun canShowPaywallFor(trigger: String): CanShowPaywallResult {
        return CanShowPaywallResult(false)
    }

    /**
     * Returns null rather than false, so the entitlement stays undetermined; the sync variant
     * below does the same.
     */
    override suspend fun hasEntitlementForPaywall(trigger: String): Boolean? = null

    override fun hasEntitlementForPaywallSync(trigger: String): Boolean? = null

    override fun setLightDarkModeOverride(mode: HeliumLightDarkMode) { /* no-op */ }

    override fun disableRestoreFailedDialog() { /* no-op */ }

    override fun setCustomRestoreFailedStrings(
        customTitle: String?,
        customMessage: String?,
        customCloseButtonText: String?
    ) { /* no-op */ }

    // MARK: - Paywall Events

    override fun addHeliumEventListener(listener: HeliumEventListener) {
        // A null owner marks a listener registered without a lifecycle, keeping it distinct from
        // owner-bound pairs in the same list.
        pendingLifecycleListeners.add(null to listener)
    }

    override fun addHeliumEventListener(lifecycleOwner: LifecycleOwner, listener: HeliumEventListener) {
        pendingLifecycleListeners.add(lifecycleOwner to listener)
    }

    override fun removeHeliumEventListener(listener: HeliumEventListener) {
        // Drops every queued pair whose listener is equal, whatever its owner, so a listener added
        // twice is fully removed.
        pendingLifecycleListeners.removeAll { it.second == listener }
    }

    override fun getPaywallInfo(trigger: String): PaywallInfo? = null

    override val fetchedTriggerKeys: List<String>?
        get() = null

    override val downloadStatus: kotlinx.coroutines.flow.Flow<HeliumConfigStatus>
        get() = kotlinx.coroutines.flow.flowOf()

    override fun handleDeepLink(uri: String?): Boolean = false

    // MARK: - Entitlement Methods (stub)

    override suspend fun hasAnyActiveSubscription(includeNonRenewing: Boolean): Boolean = false

    override suspend fun hasAnyEntitlement(): Boolean = false

    // MARK: - Experiment Info Methods (stub)

    override fun getExperimentInfoForTrigger(trigger: String): com.velnelia.paywall.core.experiment.ExperimentInfo? = null

    override fun allExperiments(): List<com.velnelia.paywall.core.experiment.ExperimentInfo>? = null

    override fun enrolledExperiments(): List<com.velnelia.paywall.core.experiment.ExperimentInfo>? = null

    /**
     * Log when user tries to fire events before Helium is initialized.
     */
    override fun onHeliumEvent(event: HeliumEvent) {
        val eventName = HeliumEventDictionaryMapper.getEventName(event)
        // The event is only named in this error log; it is neither stored nor passed on.
        Helium.config.logger.e("Helium event '$eventName' fired but Helium is not initialized.")
    }
}
