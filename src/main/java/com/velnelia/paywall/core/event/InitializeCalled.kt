/*
 * Records the persistent, session and initialize identifiers, and only the persistent ID may be
 * null.
 */
package com.velnelia.paywall.core.event

data class InitializeCalled(
    override val timestamp: Long,
    val heliumPersistentID: String?,
    val heliumSessionID: String,
    val heliumInitializeId: String,
) : HeliumEvent(timestamp)
