/*
 * Declares the contract that turns a HeliumEvent, together with user traits, identity data, the
 * shared BaseCoreAnalyticsData, optional experiment info and the paywall session id, into a
 * HeliumPaywallLoggedEvent ready to send. Because it extends UserTraitsMapper, one implementation
 * also covers user-trait mapping, while event and trigger names are resolved separately from the
 * payload.
 */
package com.velnelia.paywall.core.analytics

import com.velnelia.paywall.core.IdentityAnalyticsData
import com.velnelia.paywall.core.event.HeliumEvent
import com.velnelia.paywall.core.experiment.ExperimentInfo
import com.velnelia.paywall.core.identity.mapper.UserTraitsMapper
import kotlinx.serialization.json.JsonElement

/**
 * experimentInfo is nullable, so implementations must still produce a complete event when no
 * experiment applies.
 */
interface AnalyticsMapper : UserTraitsMapper {
    /**
     * Returns the event name to use for an event
     */
    fun getEventName(event: HeliumEvent): String

    /**
     * Returns the trigger name to use for an event
     */
    fun getTriggerName(event: HeliumEvent): String?

    /**
     * Maps an event to a format suitable for analytics
     * @param event The event to map
     * @param userContext The user traits to include with the event
     */
    fun mapEvent(
        event: HeliumEvent,
        userContext: Map<String, JsonElement>?,
        identityData: IdentityAnalyticsData,
        baseAnalyticsData: BaseCoreAnalyticsData,
        experimentInfo: ExperimentInfo?,
        paywallSessionId: String?
    ): HeliumPaywallLoggedEvent
}
