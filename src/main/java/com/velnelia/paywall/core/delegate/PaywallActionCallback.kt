/*
 * How PaywallActionDelegateWrapper reports back to the paywall manager: events, dismissal, the
 * second paywall and entitlement completion.
 */
package com.velnelia.paywall.core.delegate

import com.velnelia.paywall.core.event.HeliumEvent

internal interface PaywallActionCallback {
    fun onEvent(event: HeliumEvent)

    fun onDismiss(success: Boolean)

    /** Returns false when no paywall matches the uuid or nobody can show it. */
    fun openSecondaryPaywall(uuid: String): Boolean

    fun onEntitlementCompletion()
}
