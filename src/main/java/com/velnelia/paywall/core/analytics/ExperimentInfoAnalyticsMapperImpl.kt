/*
 * Writes the same fields as the event dictionary's experimentInfo map, as JSON: absent values and
 * absent nested parts (variant, hash details) become JSON null, and allTriggers is written under
 * "triggers".
 */
package com.velnelia.paywall.core.analytics

import com.velnelia.paywall.core.event.HeliumEventDictionaryMapper
import com.velnelia.paywall.core.experiment.ExperimentInfo
import com.velnelia.paywall.core.identity.mapper.UserTraitsMapper
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal class ExperimentInfoAnalyticsMapperImpl(
    private val userTraitsMapper: UserTraitsMapper = UserTraitsMapper.create(),
) : ExperimentInfoAnalyticsMapper {
    override fun toJsonObject(experimentInfo: ExperimentInfo): JsonObject =
        userTraitsMapper.toJsonElement(HeliumEventDictionaryMapper.experimentInfoDictionary(experimentInfo)).jsonObject
}
