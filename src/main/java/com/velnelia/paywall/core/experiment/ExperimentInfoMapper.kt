/*
 * Maps a trigger entity to ExperimentInfo through the two-argument map.
 */
package com.velnelia.paywall.core.experiment

import com.velnelia.paywall.core.domain.PaywallTriggerEntity
import kotlinx.serialization.json.JsonObject

internal interface ExperimentInfoMapper {
    fun map(entity: PaywallTriggerEntity): ExperimentInfo? {
        // An entity without experiment JSON yields null.
        val experimentInfo = entity.experimentInfo ?: return null
        return map(entity.trigger, experimentInfo)
    }

    fun map(trigger: String, experimentInfo: JsonObject): ExperimentInfo?
}
