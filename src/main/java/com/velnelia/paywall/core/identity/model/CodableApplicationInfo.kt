package com.velnelia.paywall.core.identity.model

import kotlinx.serialization.Serializable

/**
 * The host app and SDK facts of the user context: version name, long version code as text, the
 * two combined, the app's label, and the platform, SDK and delegate values of Helium.config.
 */
@Serializable
data class CodableApplicationInfo(
    val version: String?,
    val build: String,
    val completeAppVersion: String?,
    val appDisplayName: String,
    val heliumPlatform: String?,
    val heliumSdk: String?,
    val heliumSdkVersion: String?,
    val heliumWrapperSdkVersion: String?,
    val purchaseDelegate: String?,
    val latestInstallTimestamp: Long?
)
