/*
 * Declares the suspending network calls the paywall core uses: one sends the launch request and
 * gets its response, the other fetches bundle text.
 */
package com.velnelia.paywall.core.service

import com.velnelia.paywall.core.service.dto.InitializeSDKApiRequest
import com.velnelia.paywall.core.service.dto.InitializeSDKApiResponse

internal interface HeliumPaywallService {
    suspend fun initialize(
        body: InitializeSDKApiRequest
    ): InitializeSDKApiResponse

    /**
     * Takes the bundle's address as given.
     */
    suspend fun fetchBundle(
        bundleUrl: String
    ): String
}
