/*
 * The checks presentPaywall makes before it starts the paywall activity, and the intent that
 * starts it. A paywall still waiting for the configuration download is let through: the activity
 * shows the loading state and reports any later failure itself.
 */
package com.velnelia.paywall.ui

import android.content.Context
import android.content.Intent
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.PaywallPresentationConfig
import com.velnelia.paywall.core.event.PaywallEventHandlers
import com.velnelia.paywall.core.event.PaywallOpenFailed
import com.velnelia.paywall.core.event.PaywallUnavailableReason

/**
 * Runs the checks in a fixed order: availability first, then entitlement. Only a failed
 * availability check sends a PaywallOpenFailed event. On Success nothing has started yet, and the
 * caller must start the returned intent.
 */
internal fun preparePaywallPresentation(
    context: Context,
    trigger: String,
    config: PaywallPresentationConfig,
    eventListener: PaywallEventHandlers?,
): PaywallPresentationResult {
    // A null reason means the paywall may go ahead. If the SDK is not initialized, the reason is
    // NOT_INITIALIZED. Otherwise canShowPaywallFor decides, with PAYWALLS_NOT_DOWNLOAD counted as
    // showable. A refusal that carries no reason becomes MISSING_REASON.
    val unavailableReason = if (!Helium.isInitialized()) {
        PaywallUnavailableReason.NOT_INITIALIZED
    } else {
        val canShow = Helium.shared.canShowPaywallFor(trigger)
        val reason = canShow.paywallUnavailableReason
        if (canShow.canShow || reason == PaywallUnavailableReason.PAYWALLS_NOT_DOWNLOAD) null
        else reason ?: PaywallUnavailableReason.MISSING_REASON
    }
    if (unavailableReason != null) {
        // When no paywall info exists for the trigger, the paywall name is empty. isSecondTry is
        // false because this check runs only for the first paywall.
        val openFailed = PaywallOpenFailed(
            timestamp = System.currentTimeMillis(),
            triggerName = trigger,
            paywallName = Helium.shared.getPaywallInfo(trigger)?.paywallTemplateName ?: "",
            isSecondTry = false,
            loadTimeTakenInMs = null,
            loadingBudgetInMs = config.loadingBudgetInMs,
            error = "Paywall for trigger '$trigger' cannot be shown.",
            paywallUnavailableReason = unavailableReason.rawValue,
        )
        // The presentation's own listener hears the failure first, then the SDK-wide funnel.
        eventListener?.onHeliumEvent(openFailed)
        Helium.shared.onHeliumEvent(openFailed)
        return PaywallPresentationResult.Failure(PaywallNotShownReason.Error(unavailableReason))
    }

    // A null answer from the synchronous check does not count as entitled, so the paywall is still
    // shown. This failure sends no event.
    if (config.dontShowIfAlreadyEntitled && Helium.shared.hasEntitlementForPaywallSync(trigger) == true) {
        return PaywallPresentationResult.Failure(PaywallNotShownReason.AlreadyEntitled)
    }

    val intent = Intent(context, HeliumPaywallActivity::class.java)
    // Only these four values travel in the intent. The activity rebuilds its config from them
    // through PaywallActivityConfig.fromIntent.
    PaywallActivityConfig(
        trigger = trigger,
        loadingBudgetInMs = config.loadingBudgetInMs,
        presentationStyle = config.presentationStyle.name,
        dontShowIfAlreadyEntitled = config.dontShowIfAlreadyEntitled,
    ).putInIntent(intent)
    return PaywallPresentationResult.Success(intent)
}
