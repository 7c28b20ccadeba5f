/*
 * The analytics settings a configuration carries: the Segment write key and endpoint.
 */
package com.velnelia.paywall.core.domain

internal data class AnalyticsEntity(
    val segmentBrowserWriteKey: String,
    val segmentAnalyticsEndpoint: String
)
