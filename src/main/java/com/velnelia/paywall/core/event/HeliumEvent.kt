/*
 * Sealed base of every event type, and each one carries a timestamp.
 */
package com.velnelia.paywall.core.event

sealed class HeliumEvent(
    open val timestamp: Long
)
