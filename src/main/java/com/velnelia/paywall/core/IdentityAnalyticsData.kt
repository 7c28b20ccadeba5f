package com.velnelia.paywall.core

/**
 * Identity data for analytics.
 */
data class IdentityAnalyticsData(
    val heliumPersistentID: String?,
    val userId: String?,
    val hasCustomUserId: Boolean = false,
    val heliumSessionID: String?,
    val heliumInitializeId: String,
    val appAttributionToken: String?,
    val appTransactionId: String?,
    val revenueCatAppUserID: String?
)
