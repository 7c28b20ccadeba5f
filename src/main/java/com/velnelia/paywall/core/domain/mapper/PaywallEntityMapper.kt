/*
 * Contract for turning an initialization response into per-trigger bundles and trigger entities;
 * map takes the trigger-keyed bundle map that mapBundles returns.
 */
package com.velnelia.paywall.core.domain.mapper

import com.velnelia.paywall.core.domain.PaywallBundle
import com.velnelia.paywall.core.domain.PaywallTriggerEntity
import com.velnelia.paywall.core.service.dto.InitializeSDKApiResponse

internal interface PaywallEntityMapper {
    fun map(
        response: InitializeSDKApiResponse,
        paywallBundles: Map<String, PaywallBundle>,
        isFallback: Boolean,
    ): List<PaywallTriggerEntity>
    fun getBundleId(bundleUrl: String): String?
    fun mapBundles(response: InitializeSDKApiResponse): Map<String, PaywallBundle>
}
