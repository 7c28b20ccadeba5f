/*
 * Paywall content as an absolute file path or inline HTML.
 */
package com.velnelia.paywall.core.domain

sealed class PaywallContent {
    data class File(val absoluteFilePath: String) : PaywallContent()
    data class RawContent(val html: String) : PaywallContent()
}
