/*
 * Assembles the JSON context for a paywall trigger from the mapped user context, the trigger name,
 * the current local date and time, and the product ids. The date-time part uses java.time on API
 * 26 and later and Calendar before that. Both paths give the same keys and the same kinds of
 * values. Any exception during assembly makes the whole result an empty map.
 */
package com.velnelia.paywall.core

import android.os.Build
import androidx.annotation.RequiresApi
import com.velnelia.paywall.core.identity.mapper.CodableUserContextMapper
import com.velnelia.paywall.core.identity.model.CodableUserContext
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Calendar
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object HeliumContextBuilder {
    private val DAYS_OF_WEEK = arrayOf(
        "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY",
        "THURSDAY", "FRIDAY", "SATURDAY"
    )

    internal fun createHeliumContext(
        userContext: CodableUserContext,
        triggerName: String,
        productIds: List<String>
    ): Map<String, JsonElement> {
        try {
            // The payload is copied into a mutable map so the extra keys can be added, and these
            // replace any same-named keys from the user payload.
            val requiredData = CodableUserContextMapper.create()
                .buildRequestPayload(userContext)
                .toMutableMap()

            with(requiredData) {
                put("trigger", JsonPrimitive(triggerName))

                val datetime = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createDateTimeObject()
                } else {
                    createDateTimeObject(Calendar.getInstance())
                }
                put("datetime", datetime)

                put(
                    "products",
                    JsonObject(mapOf("productIds" to JsonArray(productIds.map { JsonPrimitive(it) })))
                )
            }

            return requiredData
        } catch (e: Exception) {
            e.printStackTrace()
            // Callers get an empty map instead of an exception, so they must cope with every key
            // being absent.
            return emptyMap()
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createDateTimeObject(): JsonObject {
        val now = ZonedDateTime.now()
        return JsonObject(
            mapOf(
                "month" to JsonPrimitive(now.monthValue),
                "dayOfWeek" to JsonPrimitive(now.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.US).uppercase()),
                "dayOfMonth" to JsonPrimitive(now.dayOfMonth),
                "hour" to JsonPrimitive(now.hour),
                "minute" to JsonPrimitive(now.minute)
            )
        )
    }

    private fun createDateTimeObject(calendar: Calendar): JsonObject =
        JsonObject(
            mapOf(
                "month" to JsonPrimitive(calendar.get(Calendar.MONTH) + 1),
                "dayOfWeek" to JsonPrimitive(DAYS_OF_WEEK[calendar.get(Calendar.DAY_OF_WEEK) - 1]),
                "dayOfMonth" to JsonPrimitive(calendar.get(Calendar.DAY_OF_MONTH)),
                "hour" to JsonPrimitive(calendar.get(Calendar.HOUR_OF_DAY)),
                "minute" to JsonPrimitive(calendar.get(Calendar.MINUTE))
            )
        )
}
