/*
 * Decodes raw experiment JSON into a response object and copies its fields into ExperimentInfo.
 * The audience data string is parsed separately, and the variant and hash details are rebuilt as
 * domain types. Enrollment fields are always unenrolled or null here, so results from this mapper
 * can only have a predicted or unknown enrollmentStatus.
 */
package com.velnelia.paywall.core.experiment

import com.velnelia.paywall.core.service.dto.ExperimentInfoResponse
import javax.inject.Inject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal class ExperimentInfoMapperImpl @Inject constructor() : ExperimentInfoMapper {
    override fun map(trigger: String, experimentInfo: JsonObject): ExperimentInfo? {
        val response = try {
            // Unknown keys are ignored so that extra fields in the JSON do not fail decoding; a
            // new Json instance is built on every call.
            val json = Json { ignoreUnknownKeys = true }
            json.decodeFromJsonElement(ExperimentInfoResponse.serializer(), experimentInfo)
        } catch (e: Exception) {
            // Any decode failure makes the whole mapping return null instead of throwing.
            null
        } ?: return null

        // Unparseable audience text only nulls this field, and the rest of the result is kept.
        val audienceData = response.audienceData?.let { getAudienceData(it) }

        return ExperimentInfo(
            trigger = trigger,
            enrolledTrigger = null,
            allTriggers = null,
            enrolledAt = null,
            isEnrolled = false,
            experimentName = response.experimentName,
            experimentId = response.experimentId,
            experimentType = response.experimentType,
            experimentVersionId = response.experimentVersionId,
            experimentMetadata = response.experimentMetadata,
            experimentMetadataDictionary = response.experimentMetadata?.mapValues { it.value.jsonObject },
            startDate = response.startDate,
            endDate = response.endDate,
            audienceId = response.audienceId,
            audienceData = audienceData,
            chosenVariantDetails = response.chosenVariantDetails?.let {
                ExperimentVariantDetails(
                    allocationName = it.allocationName,
                    allocationId = it.allocationId,
                    allocationIndex = it.allocationIndex,
                    allocationMetadata = it.allocationMetadata
                )
            },
            hashDetails = response.hashDetails?.let {
                ExperimentHashDetails(
                    hashedUserIdBucket1To100 = it.hashedUserIdBucket1To100,
                    hashedUserId = it.hashedUserId,
                    hashMethod = it.hashMethod
                )
            }
        )
    }

    // Audience data arrives as a JSON string; null if it cannot be parsed.
    fun getAudienceData(audienceData: String): JsonElement? {
        return try {
            Json.parseToJsonElement(audienceData)
        } catch (e: Exception) {
            null
        }
    }
}
