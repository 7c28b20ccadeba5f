/*
 * Carries device details as an immutable data class that kotlinx.serialization can encode and
 * decode.
 */
package com.velnelia.paywall.core.identity.model

import kotlinx.serialization.Serializable

/**
 * Only currentDeviceIdentifier may be null, and orientation is kept as a plain Int.
 */
@Serializable
internal data class CodableDeviceInfo(
    val currentDeviceIdentifier: String?,
    val orientation: Int,
    val systemName: String,
    val systemVersion: String,
    val deviceModel: String,
    val userInterfaceIdiom: String
)
