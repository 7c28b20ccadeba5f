/*
 * Models the three outcomes of a paywall load, so callers can branch exhaustively with when:
 * content is ready, the load failed with a reason, or it was skipped.
 */
package com.velnelia.paywall.manager

import com.velnelia.paywall.core.PaywallEntityAndContent
import com.velnelia.paywall.core.event.PaywallUnavailableReason
import com.velnelia.paywall.core.handler.WebviewScriptDataInput

internal sealed class PaywallLoaderResult {
    // When the paywall is successfully loaded and we have the content for it.
    data class Success(
        val webviewScriptDataInput: WebviewScriptDataInput?,
        val paywallEntityAndContent: PaywallEntityAndContent, // Entity and content
        val shouldEnableScroll: Boolean = true
    ) : PaywallLoaderResult()

    /**
     * Failure always carries a typed reason, while the error text is optional and defaults to
     * null.
     */
    data class Failure(
        val reason: PaywallUnavailableReason,
        val error: String? = null,
    ) : PaywallLoaderResult()

    data object Skipped : PaywallLoaderResult()
}
