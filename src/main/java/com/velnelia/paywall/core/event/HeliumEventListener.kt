/*
 * A listener receives every HeliumEvent through one callback, typed as the sealed base.
 */
package com.velnelia.paywall.core.event

fun interface HeliumEventListener {
    fun onHeliumEvent(event: HeliumEvent)
}
