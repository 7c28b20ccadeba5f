/*
 * Turns an ExperimentInfo into the JSON object sent as an analytics record's experimentInfo.
 */
package com.velnelia.paywall.core.analytics

import com.velnelia.paywall.core.experiment.ExperimentInfo
import kotlinx.serialization.json.JsonObject

internal interface ExperimentInfoAnalyticsMapper {
    fun toJsonObject(experimentInfo: ExperimentInfo): JsonObject
}
