/*
 * Fetches the configuration from the server together with its bundles and products.
 */
package com.velnelia.paywall.core.domain

import com.velnelia.paywall.core.domain.input.RemoteConfigInput

internal interface RemoteBundleFetcher {
    suspend fun fetch(
        input: RemoteConfigInput,
        productsFetcher: BillingClientProductLoader
    ): RemoteBundleResult
}
