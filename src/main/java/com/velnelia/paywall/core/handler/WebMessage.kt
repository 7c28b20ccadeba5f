/*
 * Serializable shape of one message posted from the page: a type, an id and a JSON payload.
 */
package com.velnelia.paywall.core.handler

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class WebMessage(
    val type: String,
    val messageId: String,
    val data: JsonObject,
)
