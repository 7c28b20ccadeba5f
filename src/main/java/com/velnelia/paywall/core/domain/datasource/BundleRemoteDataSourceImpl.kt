/*
 * Passes the launch request and bundle downloads to the paywall service.
 */
package com.velnelia.paywall.core.domain.datasource

import com.velnelia.paywall.core.service.HeliumPaywallService
import com.velnelia.paywall.core.service.dto.InitializeSDKApiRequest
import com.velnelia.paywall.core.service.dto.InitializeSDKApiResponse
import kotlinx.serialization.json.JsonElement

/**
 * Keeps no state of its own beyond the service; each method forwards one call to it and adds no
 * retry or error handling.
 */
internal class BundleRemoteDataSourceImpl(
    private val heliumPaywallService: HeliumPaywallService
) : BundleRemoteDataSource {

    /**
     * Packs the four arguments into one InitializeSDKApiRequest and returns the service's response
     * unchanged; an exception from the service reaches the caller.
     */
    override suspend fun fetch(
        apiKey: String,
        userId: String,
        userContext: Map<String, JsonElement>,
        existingBundleIds: List<String>
    ): InitializeSDKApiResponse = heliumPaywallService.initialize(
        InitializeSDKApiRequest(
            apiKey = apiKey,
            userId = userId,
            userContext = userContext,
            existingBundleIds = existingBundleIds
        )
    )

    /**
     * Returns the service's text for the URL as is, with nothing caught here.
     */
    override suspend fun fetchBundle(bundleUrl: String): String =
        heliumPaywallService.fetchBundle(bundleUrl)
}
