/*
 * Converts user traits to JSON: null, strings, numbers and booleans become primitives, maps become
 * objects (keys as text), lists and arrays become arrays, JSON elements pass through, and any other
 * value is sent as its text.
 */
package com.velnelia.paywall.core.identity.mapper

import com.velnelia.paywall.core.HeliumUserTraits
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

interface UserTraitsMapper {
    fun toJsonElement(value: Any?): JsonElement
    fun toJsonMap(traits: HeliumUserTraits): Map<String, JsonElement>

    companion object {
        fun create(): UserTraitsMapper = UserTraitsMapperImpl
    }
}

private object UserTraitsMapperImpl : UserTraitsMapper {
    override fun toJsonElement(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJsonElement(v) })
        is Iterable<*> -> JsonArray(value.map { toJsonElement(it) })
        is Array<*> -> JsonArray(value.map { toJsonElement(it) })
        else -> JsonPrimitive(value.toString())
    }

    override fun toJsonMap(traits: HeliumUserTraits): Map<String, JsonElement> =
        traits.traits.mapValues { (_, value) -> toJsonElement(value) }
}
