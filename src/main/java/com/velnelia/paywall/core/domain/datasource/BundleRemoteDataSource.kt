/*
 * The server side of the configuration: the launch request and the bundle downloads.
 */
package com.velnelia.paywall.core.domain.datasource

import com.velnelia.paywall.core.service.dto.InitializeSDKApiResponse
import kotlinx.serialization.json.JsonElement

internal interface BundleRemoteDataSource {
    suspend fun fetch(
        apiKey: String,
        userId: String,
        userContext: Map<String, JsonElement>,
        existingBundleIds: List<String>
    ): InitializeSDKApiResponse

    suspend fun fetchBundle(bundleUrl: String): String
}
