/*
 * Single-method callback reporting a WebView load's optional duration and render success.
 */
package com.velnelia.paywall.core.handler

fun interface WebViewLoadResultListener {
    fun onLoaded(
        timeInMs: Long?,
        renderSuccess: Boolean,
    )
}
