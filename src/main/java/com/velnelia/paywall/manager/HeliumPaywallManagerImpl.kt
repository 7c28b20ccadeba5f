/*
 * Drives one paywall display at a time. Each loadPaywall call cancels the previous load, builds a
 * fresh loader and CacheWebView, and returns the web view at once. The rest of the work runs in a
 * coroutine on the injected scope: it wires a JavaScript bridge into the web view, runs the loader
 * under a short timeout that may switch the published state to Loading, and checks entitlement. It
 * then maps the loader's Success, Failure or Skipped result to a PaywallDisplayState and a
 * navigation command. Web view and navigation work is moved onto the main dispatcher. Analytics
 * events go through lifecycleListener, which forwards them to the injected listener via
 * dispatchEvent.
 */
package com.velnelia.paywall.manager

import android.content.Context

import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.HeliumConfigStatus
import com.velnelia.paywall.core.HeliumUpstreamEventLifecycleListenerImpl
import com.velnelia.paywall.core.PaywallEntityAndContent
import com.velnelia.paywall.core.PaywallTriggerProvider
import com.velnelia.paywall.core.RestorePurchaseConfig
import com.velnelia.paywall.core.delegate.HeliumNavigationCommand
import com.velnelia.paywall.core.delegate.HeliumNavigationDispatcher
import com.velnelia.paywall.core.delegate.PaywallActionCallback
import com.velnelia.paywall.core.delegate.PaywallActionDelegateWrapper
import com.velnelia.paywall.core.domain.PaywallContent
import com.velnelia.paywall.core.event.HeliumEvent
import com.velnelia.paywall.core.event.HeliumEventListener
import com.velnelia.paywall.core.event.PaywallDismissed
import com.velnelia.paywall.core.event.PaywallOpenFailed
import com.velnelia.paywall.core.event.PaywallSkipped
import com.velnelia.paywall.core.event.PaywallUnavailableReason
import com.velnelia.paywall.core.event.PaywallWebViewRendered
import com.velnelia.paywall.core.handler.WebViewMessageHandler
import com.velnelia.paywall.core.handler.WebviewScriptDataInput
import com.velnelia.paywall.core.logger.HeliumLogger
import com.velnelia.paywall.core.utils.NightModeResolver
import com.velnelia.paywall.core.utils.withTimeoutCallback
import com.velnelia.paywall.delegate.ProductsLoader
import com.velnelia.paywall.ui.CacheWebView
import com.velnelia.paywall.ui.PaywallNotShownReason
import com.velnelia.paywall.ui.dto.PaywallDisplayState

import java.util.UUID

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The default scope pairs the IO dispatcher with a SupervisorJob, so a failing load coroutine does
 * not cancel other coroutines launched in the same scope.
 */
internal class HeliumPaywallManagerImpl @Inject constructor(
    private val context: Context,
    private val logger: HeliumLogger,
    private val productsLoader: ProductsLoader,
    private val eventDispatcher: HeliumEventListener,
    private val paywallTriggerProvider: PaywallTriggerProvider,
    private val purchaseConfig: RestorePurchaseConfig,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
) : HeliumPaywallManager {

    /**
     * Reassigned on every loadPaywall before the coroutine starts. setupWebView reads its
     * productsLoader, so nothing may touch it before the first loadPaywall.
     */
    internal lateinit var paywallLoader: PaywallLoader
    /**
     * Replaced by a new instance on every loadPaywall and stays null until the first call.
     */
    private var webView: CacheWebView? = null
    /**
     * Set from each load's result before setupWebView, and null unless the load succeeded. While it
     * is null, events fall back to an empty paywall name.
     */
    private var paywallEntityAndContent: PaywallEntityAndContent? = null
    /**
     * Copied from the load parameters on each loadPaywall and attached to every lifecycle event.
     */
    private var isSecondTry = false
    /**
     * Without this listener, openSecondaryPaywall returns false and no second paywall is loaded.
     */
    private var secondTryListener: SecondTryListener? = null
    /**
     * Kept so that a new load or onDestroy can cancel the running one.
     */
    private var paywallLoadJob: Job? = null

    /**
     * Starts as Idle. It moves to Loading during a slow load or config download, then to Success,
     * Error or back to Idle once the result is handled.
     */
    private val _paywallState = MutableStateFlow<PaywallDisplayState>(PaywallDisplayState.Idle)
    override val paywallState: StateFlow<PaywallDisplayState> = _paywallState.asStateFlow()

    /**
     * Created lazily. Every event it receives ends up in dispatchEvent and so reaches
     * eventDispatcher.
     */
    override val lifecycleListener by lazy {
        HeliumUpstreamEventLifecycleListenerImpl(dispatch = ::dispatchEvent)
    }

    private val paywallEntity get() = paywallEntityAndContent?.entity

    companion object {
        /**
         * Delay in milliseconds before the Loading state is shown.
         */
        private const val PAYWALL_LOADER_LOADING_TIME = 100L
    }

    /**
     * Only a dismissal the caller flags as native emits PaywallDismissed. Any other teardown just
     * cancels the load.
     */
    override fun onDestroy(trigger: String, nativeInteraction: Boolean) {
        if (nativeInteraction) {
            lifecycleListener.onHeliumEvent(
                PaywallDismissed(
                    triggerName = trigger,
                    paywallName = paywallEntity?.templateName ?: "",
                    timestamp = System.currentTimeMillis(),
                    isSecondTry = isSecondTry,
                    dismissAll = false
                )
            )
        }
        paywallLoadJob?.cancel()
    }

    /**
     * paywallUnavailableReason stays null on a successful render and carries the render-failure
     * reason otherwise.
     */
    private fun logPaywallLoadedEvent(webviewRenderTimeTakenMS: Long?, renderSuccess: Boolean, trigger: String) {
        lifecycleListener.onHeliumEvent(
            PaywallWebViewRendered(
                triggerName = trigger,
                paywallName = paywallEntity?.templateName ?: "",
                timestamp = System.currentTimeMillis(),
                isSecondTry = isSecondTry,
                webviewRenderTimeTakenMS = webviewRenderTimeTakenMS,
                paywallUnavailableReason = if (renderSuccess) null else PaywallUnavailableReason.WEBVIEW_RENDER_FAILED.rawValue
            )
        )
    }

    /**
     * Returns the new web view before loading has finished. Callers observe paywallState to learn
     * the outcome.
     */
    override fun loadPaywall(
        viewContext: Context,
        parameters: PaywallLoadParameters,
        navigationDispatcher: HeliumNavigationDispatcher
    ): CacheWebView {
        // Cancelling first stops an older coroutine from writing state or touching the new web
        // view.
        paywallLoadJob?.cancel()
        isSecondTry = parameters.isSecondTry
        // Each load gets a fresh random UUID string, passed to the loader.
        paywallLoader = PaywallLoaderImpl(
            context,
            isSecondTry,
            logger,
            productsLoader,
            parameters.customPaywallTraits,
            lifecycleListener,
            paywallTriggerProvider,
            UUID.randomUUID().toString()
        )
        webView = CacheWebView(logger, viewContext)

        paywallLoadJob = coroutineScope.launch {
            // While the config is still downloading, Loading is shown at once instead of after the
            // 100 ms delay.
            if ((Helium.shared.downloadStatus as? StateFlow<HeliumConfigStatus>)?.value == HeliumConfigStatus.Downloading) {
                _paywallState.value = PaywallDisplayState.Loading
            }

            // getAndSet(null) takes the one-shot listener, so a later load cannot call it again.
            val onEntitledEvent = Helium.transientOnEntitledListener.getAndSet(null)
            val startTime = System.currentTimeMillis()

            // Switch to the loading state only if loading takes longer than PAYWALL_LOADER_LOADING_TIME
            val result = withTimeoutCallback(
                timeout = PAYWALL_LOADER_LOADING_TIME,
                onTimeout = {
                    if (_paywallState.value == PaywallDisplayState.Idle) {
                        // Fires only if the loader is still running at 100 ms and nothing else has
                        // changed the state. A 40 ms load never shows Loading, while a 300 ms load
                        // shows it from 100 ms until the result replaces it.
                        _paywallState.value = PaywallDisplayState.Loading
                    }
                }
            ) {
                paywallLoader.execute(parameters.trigger, parameters.embedded, parameters.loadingBudgetInMs)
            }

            // Runs after the loader and before rendering, so the delegate's paywall name is this
            // load's. The total below includes setupWebView as well as the loader run.
            paywallEntityAndContent = (result as? PaywallLoaderResult.Success)?.paywallEntityAndContent
            setupWebView(parameters.trigger, isSecondTry, navigationDispatcher, onEntitledEvent)
            val paywallLoadTotalTimeMs = System.currentTimeMillis() - startTime

            val dontShowIfAlreadyEntitled = parameters.dontShowIfAlreadyEntitled
            val onPaywallNotShown = Helium.transientPaywallNotShownListener.getAndSet(null)

            // The entitlement check runs after loading and overrides any loader result.
            if (dontShowIfAlreadyEntitled) {
                // A null answer counts as not entitled.
                val isEntitled = Helium.shared.hasEntitlementForPaywallSync(parameters.trigger) ?: false
                if (isEntitled) {
                    if (onEntitledEvent != null) {
                        // Only one listener is told: the entitlement listener when present,
                        // otherwise the not-shown listener.
                        onEntitledEvent.invoke()
                    } else {
                        onPaywallNotShown?.invoke(PaywallNotShownReason.AlreadyEntitled)
                    }
                    withContext(Dispatchers.Main) {
                        navigationDispatcher.navigate(HeliumNavigationCommand.GoBack())
                    }
                    _paywallState.value = PaywallDisplayState.Error("User already entitled")
                    // Returning here skips handlePaywallLoaderResult, so no result events are sent
                    // and the web view is not reset.
                    return@launch
                }
            }

            // Skipped and Failure results notify the not-shown listener before normal handling.
            // Success does not.
            if (result is PaywallLoaderResult.Skipped) {
                onPaywallNotShown?.invoke(PaywallNotShownReason.TargetingHoldout)
            }

            if (result is PaywallLoaderResult.Failure) {
                onPaywallNotShown?.invoke(PaywallNotShownReason.Error(result.reason))
            }

            val resultState = handlePaywallLoaderResult(
                result = result,
                trigger = parameters.trigger,
                navigationDispatcher = navigationDispatcher,
                loadTimeTakenInMs = paywallLoadTotalTimeMs,
                loadingBudgetInMs = parameters.loadingBudgetInMs,
            )
            _paywallState.value = resultState
            // Every result except Success clears the web view, including the Idle state produced
            // by a skip.
            if (_paywallState.value !is PaywallDisplayState.Success) {
                resetWebView()
            }
        }

        // Non-null, because it was assigned earlier in this same call.
        return webView!!
    }

    override fun attachSecondTryListener(secondTryListener: SecondTryListener) {
        this.secondTryListener = secondTryListener
    }

    /**
     * Each loader outcome maps to one display state. Failure and Skipped also close the paywall
     * before the state is returned.
     */
    private suspend fun handlePaywallLoaderResult(
        result: PaywallLoaderResult,
        trigger: String,
        navigationDispatcher: HeliumNavigationDispatcher,
        loadTimeTakenInMs: Long,
        loadingBudgetInMs: Long,
    ): PaywallDisplayState {
        return when (result) {
            is PaywallLoaderResult.Success -> handlePaywallLoadSuccess(result, trigger)
            is PaywallLoaderResult.Failure -> {
                // The paywall is closed before the failure event is recorded.
                closePaywall(navigationDispatcher)

                trackPaywallOpenFailedEvent(
                    trigger = trigger,
                    error = result.error,
                    reason = result.reason,
                    loadTimeTakenInMs = loadTimeTakenInMs,
                    loadingBudgetInMs = loadingBudgetInMs
                )

                PaywallDisplayState.Error("Failed to load paywall for $trigger")
            }

            is PaywallLoaderResult.Skipped -> handlePaywallSkip(trigger, navigationDispatcher)
        }
    }

    private suspend fun handlePaywallLoadSuccess(
        success: PaywallLoaderResult.Success,
        trigger: String
    ): PaywallDisplayState {
        withContext(Dispatchers.Main) {
            webView?.setScrollingEnabled(success.shouldEnableScroll)
        }
        // Script input is pushed only when the loader supplied it.
        success.webviewScriptDataInput?.let { loadWebViewScriptData(it) }

        // Rendering is launched on the main thread and not awaited, so Success is returned before
        // rendering ends. The render result arrives later as a PaywallWebViewRendered event.
        loadLocalFile(success.paywallEntityAndContent.content) { loadTimeMS, renderSuccess ->
            logPaywallLoadedEvent(
                webviewRenderTimeTakenMS = loadTimeMS,
                renderSuccess = renderSuccess,
                trigger = trigger
            )
        }

        return PaywallDisplayState.Success
    }

    private suspend fun loadWebViewScriptData(webviewScriptDataInput: WebviewScriptDataInput) {
        withContext(Dispatchers.Main) {
            webView?.updateWebViewScriptInput(webviewScriptDataInput)
        }
    }

    /**
     * A skip sends PaywallSkipped, closes the paywall and leaves the state Idle, not Error.
     */
    private suspend fun handlePaywallSkip(
        trigger: String,
        navigationDispatcher: HeliumNavigationDispatcher
    ): PaywallDisplayState {
        val event = PaywallSkipped(trigger, System.currentTimeMillis())
        lifecycleListener.onHeliumEvent(event)
        closePaywall(navigationDispatcher)
        return PaywallDisplayState.Idle
    }

    /**
     * A reason is optional. When it is missing, paywallUnavailableReason is sent as null alongside
     * the error text.
     */
    private fun trackPaywallOpenFailedEvent(
        trigger: String,
        error: String?,
        reason: PaywallUnavailableReason?,
        loadTimeTakenInMs: Long,
        loadingBudgetInMs: Long
    ) {
        lifecycleListener.onHeliumEvent(
            PaywallOpenFailed(
                triggerName = trigger,
                paywallName = paywallEntity?.templateName ?: "",
                timestamp = System.currentTimeMillis(),
                isSecondTry = isSecondTry,
                loadTimeTakenInMs = loadTimeTakenInMs,
                loadingBudgetInMs = loadingBudgetInMs,
                paywallUnavailableReason = reason?.rawValue,
                error = error,
            )
        )
    }

    /**
     * GoBack with false tells the navigation side the paywall did not complete successfully.
     */
    private suspend fun closePaywall(navigationDispatcher: HeliumNavigationDispatcher) {
        withContext(Dispatchers.Main) {
            navigationDispatcher.navigate(HeliumNavigationCommand.GoBack(false))
        }
    }

    /**
     * Does nothing when no web view exists. Otherwise it binds the page's action messages to the
     * delegate and this manager's callbacks.
     */
    private suspend fun setupWebView(
        trigger: String,
        isSecondTry: Boolean,
        navigationDispatcher: HeliumNavigationDispatcher,
        entitlementCompletionListener: (() -> Unit)?
    ) {
        withContext(Dispatchers.Main) {
            webView?.let { webView ->
                val wrapperListener = createPaywallActionCallback(
                    navigationDispatcher = navigationDispatcher,
                    entitlementCompletionListener = entitlementCompletionListener,
                )

                val delegate = PaywallActionDelegateWrapper(
                    triggerName = trigger,
                    paywallTemplateName = paywallEntity?.templateName ?: "",
                    delegate = Helium.config.heliumPaywallDelegate,
                    logger = logger,
                    productLoader = paywallLoader.productsLoader,
                    isSecondTry = isSecondTry,
                    callback = wrapperListener,
                )

                // The handler is exposed to page JavaScript under the name "Android". Purchase
                // properties are read lazily on each call.
                webView.addJavascriptInterface(
                    WebViewMessageHandler(
                        context = context,
                        webView = webView,
                        delegate = delegate,
                        purchaseConfigProvider = { purchaseConfig.properties },
                        coroutineScope = coroutineScope
                    ),
                    WebViewMessageHandler.BRIDGE_NAME
                )
            }
        }
    }

    /**
     * The callback routes page events to lifecycleListener and performs navigation and entitlement
     * callbacks on the main thread.
     */
    private fun createPaywallActionCallback(
        navigationDispatcher: HeliumNavigationDispatcher,
        entitlementCompletionListener: (() -> Unit)?
    ) = object : PaywallActionCallback {
        override fun onEvent(event: HeliumEvent) {
            lifecycleListener.onHeliumEvent(event)
        }

        override fun onDismiss(success: Boolean) {
            // Each call launches on a new MainScope, so the dismissal is not tied to
            // paywallLoadJob and survives its cancellation.
            MainScope().launch {
                navigationDispatcher.navigate(HeliumNavigationCommand.GoBack(success = success))
            }
        }

        // Returns false when the UUID matches no entity or no second-try listener is attached. On
        // success, the entitlement listener is handed over through transientOnEntitledListener,
        // and the next loadPaywall takes it.
        override fun openSecondaryPaywall(uuid: String): Boolean {
            val entity = paywallTriggerProvider.fetchEntityByUUID(uuid) ?: return false
            val listener = secondTryListener ?: return false
            Helium.transientOnEntitledListener.set(entitlementCompletionListener)
            MainScope().launch { listener.loadPaywallWithSecondTry(entity.trigger) }
            return true
        }

        override fun onEntitlementCompletion() {
            // The listener is called on the main thread, if one was supplied.
            MainScope().launch { entitlementCompletionListener?.invoke() }
        }
    }

    /**
     * Final hop for every lifecycle event, to the injected event listener.
     */
    internal fun dispatchEvent(event: HeliumEvent) {
        eventDispatcher.onHeliumEvent(event)
    }

    /**
     * The callback receives the render time, which may be null, and whether rendering succeeded.
     */
    private fun loadLocalFile(
        paywallContent: PaywallContent,
        onPaywallLoaded: (Long?, Boolean) -> Unit
    ) {
        MainScope().launch {
            webView?.render(paywallContent) { loadTimeMS, renderSuccess ->
                onPaywallLoaded(loadTimeMS, renderSuccess)
            }
        }
    }

    /**
     * The null check avoids switching to the main dispatcher when there is no web view to clear.
     */
    private suspend fun resetWebView() {
        if(webView != null)
        withContext(Dispatchers.Main) {
            webView?.stopLoadingAndClear()
        }
    }

    /**
     * Returns null when the trigger has no entity or the entity has no background. Otherwise it
     * picks the dark or light variant from the device's current night mode.
     */
    override fun getBackgroundConfig(trigger: String): UiModeBackground? {
        val result = paywallTriggerProvider.fetchEntityAndContent(trigger)
        return result.entityAndContent?.entity?.uiBackground?.let {
            val isDark = NightModeResolver.isDarkMode(context)
            if (isDark) it.darkMode else it.lightMode
        }
    }
}
