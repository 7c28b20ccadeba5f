/*
 * Declares the contract for showing paywalls. Callers load a paywall for a trigger into a
 * CacheWebView, watch its display state, read background colors for each trigger, and release it
 * through onDestroy. The companion warms up the WebView runtime once, ahead of the first load.
 */
package com.velnelia.paywall.manager

import android.content.Context
import android.os.Looper
import com.velnelia.paywall.core.HeliumUpstreamEventLifecycleListenerImpl
import com.velnelia.paywall.core.delegate.HeliumNavigationDispatcher
import com.velnelia.paywall.core.logger.HeliumLogger
import com.velnelia.paywall.ui.CacheWebView
import com.velnelia.paywall.ui.dto.PaywallDisplayState
import kotlinx.coroutines.flow.StateFlow

internal interface HeliumPaywallManager {
    /// Allows the manager to obtain the current internal state of the page.
    val paywallState: StateFlow<PaywallDisplayState>

    val lifecycleListener: HeliumUpstreamEventLifecycleListenerImpl

    fun getBackgroundConfig(trigger: String): UiModeBackground?

    fun onDestroy(trigger: String, nativeInteraction: Boolean)

    fun loadPaywall(
        viewContext: Context,
        parameters: PaywallLoadParameters,
        navigationDispatcher: HeliumNavigationDispatcher = HeliumNavigationDispatcher.unimplemented
    ): CacheWebView

    fun attachSecondTryListener(secondTryListener: SecondTryListener)

    companion object {
        // Set before the idle handler runs, so repeat calls return at once even if the warm-up has
        // not happened yet.
        private var webViewsPrepared = false
        fun prepareWebViews(context: Context) {
            if (webViewsPrepared) {
                return
            }
            webViewsPrepared = true

            // Pre-warm the WebView runtime once, when the main thread becomes idle.
            Looper.getMainLooper().queue.addIdleHandler {
                CacheWebView(HeliumLogger.stdout, context)
                // Returning false removes the handler after one run, so the throwaway WebView is
                // built only once.
                false
            }
        }
    }
}
