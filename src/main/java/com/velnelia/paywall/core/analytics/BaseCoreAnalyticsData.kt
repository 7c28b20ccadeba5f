/*
 * Holds the shared context attached to every analytics event: config, organization, paywall and
 * experiment ids, fallback and download state, and extra JSON fields. Values start from default
 * and are built up immutably. Each plus operator returns a copy in which only the fields its
 * source supplies are replaced. The SDK initialization response and a paywall trigger touch
 * disjoint fields, so they can be merged in either order without overwriting each other.
 */
package com.velnelia.paywall.core.analytics

import com.velnelia.paywall.core.HeliumConfigStatus
import com.velnelia.paywall.core.domain.PaywallTriggerEntity
import com.velnelia.paywall.core.service.dto.InitializeSDKApiResponse
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * modelID, isFallback and downloadStatus are not changed by either plus operator, so they keep
 * whatever value the caller set through copy.
 */
data class BaseCoreAnalyticsData(
    val fetchedConfigId: String,
    val experimentID: String?,
    val modelID: String?,
    val paywallID: Int?,
    val paywallUUID: String?,
    val organizationID: String?,
    val isFallback: Boolean,
    val downloadStatus: HeliumConfigStatus,
    val additionalFields: JsonElement?,
    val additionalPaywallFields: JsonObject?,
) {
    /**
     * organizationID and additionalFields are overwritten even when the response has them null, so
     * a later response clears earlier values rather than keeping them.
     */
    operator fun plus(response: InitializeSDKApiResponse): BaseCoreAnalyticsData {
        return copy(
            fetchedConfigId = response.fetchedConfigID,
            organizationID = response.organizationID,
            additionalFields = response.additionalFields?.let { JsonObject(it) },
        )
    }

    /**
     * experimentID and additionalPaywallFields are replaced unconditionally, so a trigger without
     * an experiment clears the experiment id left by an earlier trigger; paywallID is always
     * non-null afterwards, and paywallUUID is the trigger's uuid, null when it has none.
     */
    internal operator fun plus(trigger: PaywallTriggerEntity): BaseCoreAnalyticsData {
        return copy(
            experimentID = trigger.experimentID,
            paywallID = trigger.paywallID,
            paywallUUID = trigger.uuid,
            additionalPaywallFields = trigger.additionalPaywallFields
        )
    }

    companion object {
        /**
         * This is the starting state before any config is fetched: NotYetDownloaded, not a
         * fallback, and fetchedConfigId holding the literal text "null", because that field cannot
         * be a Kotlin null.
         */
        val default: BaseCoreAnalyticsData = BaseCoreAnalyticsData(
            fetchedConfigId = "null",
            experimentID = null,
            modelID = null,
            paywallID = null,
            paywallUUID = null,
            organizationID = null,
            isFallback = false,
            downloadStatus = HeliumConfigStatus.NotYetDownloaded,
            additionalFields = null,
            additionalPaywallFields = null,
        )
    }
}
