/*
 * Sends Helium events through the Segment client it is handed. Each event is mapped by
 * AnalyticsMapperImpl with the current identity, the user context, the base data read through the
 * lambda at send time, the experiment info of the event's trigger and that trigger's paywall
 * session id, then tracked under the event's analytics name.
 */
package com.velnelia.paywall.core.analytics

import android.content.Context
import com.segment.analytics.kotlin.core.Analytics
import com.velnelia.paywall.core.HeliumIdentityManager
import com.velnelia.paywall.core.PaywallSessionTracker
import com.velnelia.paywall.core.event.HeliumEvent
import com.velnelia.paywall.core.experiment.ExperimentInfo
import com.velnelia.paywall.core.identity.mapper.CodableUserContextMapper
import kotlinx.serialization.json.JsonObject

internal class CoreAnalyticsImpl(
    private val context: Context,
    internal val coreAnalytics: Analytics,
    private val getCoreAnalyticsData: () -> BaseCoreAnalyticsData,
    private val getExperimentInfoForTrigger: (String) -> ExperimentInfo?,
    private val analyticsMapper: AnalyticsMapper = AnalyticsMapperImpl(),
    private val userContextMapper: CodableUserContextMapper = CodableUserContextMapper.create(),
) : CoreAnalytics {

    private fun userContextParams() =
        userContextMapper.toAnalyticsParams(HeliumIdentityManager.shared.getUserContext(context))

    /**
     * Identifies the resolved user id (the custom id, or the persistent id) with the user context
     * as traits.
     */
    override fun identifyUser() {
        coreAnalytics.identify(HeliumIdentityManager.shared.getResolvedUserId(), JsonObject(userContextParams()))
    }

    /**
     * Events without a trigger carry no experiment info and no paywall session id.
     */
    override fun trackEvent(event: HeliumEvent) {
        val triggerName = analyticsMapper.getTriggerName(event)
        val loggedEvent = analyticsMapper.mapEvent(
            event = event,
            userContext = userContextParams(),
            identityData = HeliumIdentityManager.shared.getIdentityAnalyticsData(),
            baseAnalyticsData = getCoreAnalyticsData(),
            experimentInfo = triggerName?.let(getExperimentInfoForTrigger),
            paywallSessionId = triggerName?.let { PaywallSessionTracker.getSessionId(it) },
        )
        coreAnalytics.track(
            analyticsMapper.getEventName(event),
            loggedEvent,
            HeliumPaywallLoggedEvent.serializer()
        )
    }

    override fun flush() {
        coreAnalytics.flush()
    }

    override fun reset() {
        coreAnalytics.reset()
    }
}
