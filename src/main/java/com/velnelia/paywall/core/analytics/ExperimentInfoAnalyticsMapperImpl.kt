/*
 * Writes the same fields as the experimentInfo map of HeliumEventDictionaryMapper: absent values
 * and absent nested parts (variant, hash details) become JSON null, and allTriggers is written
 * under "triggers".
 */
package com.velnelia.paywall.core.analytics

import com.velnelia.paywall.core.experiment.ExperimentInfo
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class ExperimentInfoAnalyticsMapperImpl : ExperimentInfoAnalyticsMapper {
    @Suppress("DEPRECATION")
    override fun toJsonObject(experimentInfo: ExperimentInfo): JsonObject = JsonObject(
        mapOf(
            "trigger" to JsonPrimitive(experimentInfo.trigger),
            "enrolledTrigger" to JsonPrimitive(experimentInfo.enrolledTrigger),
            "triggers" to (experimentInfo.allTriggers?.let { JsonArray(it.map { trigger -> JsonPrimitive(trigger) }) } ?: JsonNull),
            "enrolledAt" to JsonPrimitive(experimentInfo.enrolledAt),
            "isEnrolled" to JsonPrimitive(experimentInfo.isEnrolled),
            "experimentName" to JsonPrimitive(experimentInfo.experimentName),
            "experimentId" to JsonPrimitive(experimentInfo.experimentId),
            "experimentType" to JsonPrimitive(experimentInfo.experimentType),
            "experimentVersionId" to JsonPrimitive(experimentInfo.experimentVersionId),
            "experimentMetadata" to (experimentInfo.experimentMetadata ?: JsonNull),
            "startDate" to JsonPrimitive(experimentInfo.startDate),
            "endDate" to JsonPrimitive(experimentInfo.endDate),
            "audienceId" to JsonPrimitive(experimentInfo.audienceId),
            "audienceData" to (experimentInfo.audienceData ?: JsonNull),
            "chosenVariantDetails" to (experimentInfo.chosenVariantDetails?.let { variant ->
                JsonObject(
                    mapOf(
                        "allocationName" to JsonPrimitive(variant.allocationName),
                        "allocationId" to JsonPrimitive(variant.allocationId),
                        "allocationIndex" to JsonPrimitive(variant.allocationIndex),
                        "allocationMetadata" to (variant.allocationMetadata ?: JsonNull),
                    )
                )
            } ?: JsonNull),
            "hashDetails" to (experimentInfo.hashDetails?.let { hash ->
                JsonObject(
                    mapOf(
                        "hashedUserIdBucket1To100" to JsonPrimitive(hash.hashedUserIdBucket1To100),
                        "hashedUserId" to JsonPrimitive(hash.hashedUserId),
                        "hashMethod" to JsonPrimitive(hash.hashMethod),
                    )
                )
            } ?: JsonNull),
        )
    )
}
