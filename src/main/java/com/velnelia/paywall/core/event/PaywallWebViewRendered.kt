/*
 * Sent once the paywall's WebView has rendered, or failed to; a failed render carries the
 * unavailable reason's raw value, and the render time is null when it was not measured.
 */
package com.velnelia.paywall.core.event

data class PaywallWebViewRendered(
    override val timestamp: Long,
    override val triggerName: String,
    override val paywallName: String,
    override val isSecondTry: Boolean,
    val webviewRenderTimeTakenMS: Long?,
    val paywallUnavailableReason: String?,
) : PaywallContextEvent(timestamp, triggerName, paywallName, isSecondTry)
