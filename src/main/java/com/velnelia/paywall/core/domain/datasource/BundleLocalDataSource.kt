/*
 * The fallbacks shipped with the app, as a launch response with its bundles inline.
 */
package com.velnelia.paywall.core.domain.datasource

import com.velnelia.paywall.core.service.dto.InitializeSDKApiResponse

internal interface BundleLocalDataSource {
    /**
     * Null when no fallbacks are configured; throws when they cannot be read or decoded.
     */
    fun getFallbackBundle(): InitializeSDKApiResponse?
}
