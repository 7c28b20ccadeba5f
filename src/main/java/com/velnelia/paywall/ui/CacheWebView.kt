/*
 * The WebView a paywall page runs in. render() shows a bundle (a file on disk or raw HTML) with the
 * script data of the last updateWebViewScriptInput placed in the page before its own scripts run
 * (window.heliumContext, window.heliumLocalizedPrices), and reports once how long the page took to
 * finish and whether it loaded.
 */
package com.velnelia.paywall.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.velnelia.paywall.core.domain.PaywallContent
import com.velnelia.paywall.core.handler.WebViewLoadResultListener
import com.velnelia.paywall.core.handler.WebviewScriptDataInput
import com.velnelia.paywall.core.logger.HeliumLogger
import java.io.File

@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class CacheWebView(
    private val logger: HeliumLogger,
    context: Context,
) : WebView(context) {

    private var scriptDataInput: WebviewScriptDataInput? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Bundles are files in the app's storage, and a page may load its assets beside it.
        settings.allowFileAccess = true
        // The paywall view's background shows until the page paints its own.
        setBackgroundColor(Color.TRANSPARENT)
    }

    fun setScrollingEnabled(enabled: Boolean) {
        isVerticalScrollBarEnabled = enabled
        isHorizontalScrollBarEnabled = enabled
        overScrollMode = if (enabled) OVER_SCROLL_IF_CONTENT_SCROLLS else OVER_SCROLL_NEVER
        // Swallowing drags stops scrolling while taps still reach the page.
        setOnTouchListener(if (enabled) null else OnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE })
    }

    internal fun updateWebViewScriptInput(input: WebviewScriptDataInput) {
        scriptDataInput = input
    }

    fun render(content: PaywallContent, listener: WebViewLoadResultListener) {
        val startTime = SystemClock.elapsedRealtime()
        val (baseUrl, html) = try {
            when (content) {
                is PaywallContent.File -> {
                    val file = File(content.absoluteFilePath)
                    "file://${file.parent}/" to file.readText()
                }
                is PaywallContent.RawContent -> null to content.html
            }
        } catch (e: Exception) {
            logger.e("Could not read the paywall bundle: ${e.message}")
            listener.onLoaded(null, false)
            return
        }

        webViewClient = object : WebViewClient() {
            private var failed = false
            private var reported = false

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                failed = false
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                if (request?.isForMainFrame == true) {
                    logger.e("Paywall page failed to load: ${error?.description}")
                    failed = true
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (reported) return
                reported = true
                listener.onLoaded(SystemClock.elapsedRealtime() - startTime, !failed)
            }
        }
        loadDataWithBaseURL(baseUrl, withScriptData(html), "text/html", "UTF-8", null)
    }

    fun stopLoadingAndClear() {
        stopLoading()
        loadUrl("about:blank")
        clearHistory()
    }

    /**
     * Puts the script data first in the head (or the page), so page scripts find it when they run.
     */
    private fun withScriptData(html: String): String {
        val input = scriptDataInput ?: return html
        // "</" would end the script element early if a value contained "</script>".
        val script = "<script>window.heliumContext = ${input.mergedContext.replace("</", "<\\/")};" +
            "window.heliumLocalizedPrices = ${input.localizedPrices.replace("</", "<\\/")};</script>"
        val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html)
            ?: return script + html
        return html.substring(0, head.range.last + 1) + script + html.substring(head.range.last + 1)
    }
}
