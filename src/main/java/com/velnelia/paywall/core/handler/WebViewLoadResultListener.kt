package com.velnelia.paywall.core.handler

interface WebViewLoadResultListener {
    fun onLoaded(
        timeInMs: Long?,
        renderSuccess: Boolean,
    )
}
