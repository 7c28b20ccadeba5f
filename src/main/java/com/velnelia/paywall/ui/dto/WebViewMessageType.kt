/*
 * Kinds of web view messages, with NONE for unrecognized types.
 */
package com.velnelia.paywall.ui.dto

internal enum class WebViewMessageType {
    DISMISS,
    SUBSCRIBE,
    CTA_PRESSED,
    NONE,
}
