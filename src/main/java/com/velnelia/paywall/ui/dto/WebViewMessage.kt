/*
 * Holds one JSON message from the web view and maps its raw type string to a known kind.
 */
package com.velnelia.paywall.ui.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class WebViewMessage(
    @SerialName("messageId")
    val messageId: String,
    @SerialName("type")
    private val type: String,
    @SerialName("data")
    val data: Map<String, JsonElement?>,
) {
    val messageType: WebViewMessageType  get()  = try {
        // Dashes become underscores and letters are uppercased, so "cta-pressed" maps to
        // CTA_PRESSED, while an unknown type such as "foo" falls back to NONE.
        WebViewMessageType.valueOf(type.replace("-", "_").uppercase())
    } catch (e: IllegalArgumentException) {
        e.printStackTrace()
        WebViewMessageType.NONE
    }
}
