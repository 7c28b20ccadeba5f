/*
 * Marks the start of an initialization; it carries nothing beyond its timestamp.
 */
package com.velnelia.paywall.core.event

data class InitializeStart(
    override val timestamp: Long,
) : HeliumEvent(timestamp)
