/*
 * The listener hub of one paywall: each event goes to the listeners registered on this paywall,
 * then to dispatch, which forwards it to the SDK-wide listeners.
 */
package com.velnelia.paywall.core

import com.velnelia.paywall.core.event.HeliumEvent

class HeliumUpstreamEventLifecycleListenerImpl(
    private val dispatch: (HeliumEvent) -> Unit
) : HeliumEventLifecycleListenerImpl() {

    override fun onHeliumEvent(event: HeliumEvent) {
        super.onHeliumEvent(event)
        dispatch(event)
    }
}
