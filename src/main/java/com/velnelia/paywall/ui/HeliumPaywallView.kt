/*
 * Hosts a paywall in a full-size frame. A manager obtained from Helium loads the paywall for a
 * trigger and returns a CacheWebView. Meanwhile a coroutine bound to the view tree's lifecycle
 * collects the manager's display state: it shows a shimmer while loading and swaps in the web view
 * on success. A per-trigger background is applied in its preload form before loading and in its
 * loaded form on success. Detaching the view pulls the web view out of its parent and reports a
 * close event.
 */
package com.velnelia.paywall.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.HeliumImpl
import com.velnelia.paywall.core.HeliumUserTraits
import com.velnelia.paywall.core.delegate.HeliumNavigationDispatcher
import com.velnelia.paywall.core.event.HeliumEventListener
import com.velnelia.paywall.core.event.PaywallClose
import com.velnelia.paywall.core.event.PaywallEventHandlers
import com.velnelia.paywall.core.identity.mapper.UserTraitsMapper
import com.velnelia.paywall.manager.HeliumPaywallManager
import com.velnelia.paywall.manager.PaywallLoadParameters
import com.velnelia.paywall.manager.SecondTryListener
import com.velnelia.paywall.manager.UiBackground
import com.velnelia.paywall.manager.UiBackgroundPoint
import com.velnelia.paywall.manager.UiModeBackground
import com.velnelia.paywall.ui.dto.PaywallDisplayState
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class HeliumPaywallView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var heliumPaywallManager: HeliumPaywallManager? = null
    /**
     * Looked up once at construction; if it is null, onAttachedToWindow looks again and starts
     * observing then.
     */
    private var lifecycleOwner: LifecycleOwner? = findViewTreeLifecycleOwner()
    private var pendingEventListener: HeliumEventListener? = null

    private var trigger: String? = null
    private var isSecondTry: Boolean = false
    private var navigationDispatcher: HeliumNavigationDispatcher? = null

    internal var webView: CacheWebView? = null
    private var shimmerView: View? = null
    internal var uiBackground: UiModeBackground? = null

    init {
        // Initialize manager if Helium is ready
        if (Helium.isInitialized()) {
            // The manager exists only if Helium was initialized when the view was built; otherwise
            // every manager call below is skipped by the safe calls.
            heliumPaywallManager = (Helium.shared as? HeliumImpl)?.createPaywallManager()
        }

        // Works because property initializers run before init in declaration order, so
        // lifecycleOwner is already set here.
        observePaywallState()
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
    }

    fun loadPaywall(
        trigger: String,
        navigationDispatcher: HeliumNavigationDispatcher,
        loadingBudgetInMs: Long? = null,
        customPaywallTraits: HeliumUserTraits? = null,
        dontShowIfAlreadyEntitled: Boolean = false
    ) {
        // Passes the current isSecondTry field, which is false unless an earlier internal load set
        // it. A missing budget falls back to the configured default, and custom traits are turned
        // into a JSON map.
        loadPaywall(
            PaywallLoadParameters(
                trigger,
                isSecondTry,
                true,
                loadingBudgetInMs ?: Helium.config.defaultLoadingBudgetInMs,
                customPaywallTraits?.let { UserTraitsMapper.create().toJsonMap(it) },
                dontShowIfAlreadyEntitled
            ),
            navigationDispatcher
        )
    }

    internal fun loadPaywall(
        parameters: PaywallLoadParameters,
        navigationDispatcher: HeliumNavigationDispatcher
    ) {
        trigger = parameters.trigger
        isSecondTry = parameters.isSecondTry
        // The background is fetched before loading so its preload variant shows at once; the
        // observer applies the loaded variant on success.
        uiBackground = getBackgroundConfig(parameters.trigger)
        uiBackground?.preload?.apply {
            // The qualified receiver calls the companion's View.apply(UiBackground) on the view
            // itself, not on the UiBackground that the scope function binds to this.
            this@HeliumPaywallView.apply(this)
        }

        this.navigationDispatcher = navigationDispatcher

        // Stays null when there is no manager, so the success branch then adds nothing.
        webView = heliumPaywallManager?.loadPaywall(context, parameters, navigationDispatcher)
    }

    internal fun attachSecondTryListener(secondTryListener: SecondTryListener) {
        heliumPaywallManager?.attachSecondTryListener(secondTryListener)
    }

    fun setPaywallEventHandlers(eventListener: PaywallEventHandlers) {
        val owner = lifecycleOwner
        if (owner == null) {
            // Save for later — registered once a lifecycle owner is available
            pendingEventListener = eventListener
            return
        }
        heliumPaywallManager?.lifecycleListener
            ?.addHeliumEventListener(owner, eventListener)
    }

    private fun observePaywallState() {
        val owner = lifecycleOwner ?: return

        // The collector is cancelled with the owner's lifecycle. collectLatest cancels an
        // unfinished handler when a newer state arrives.
        owner.lifecycleScope.launch {
            heliumPaywallManager?.paywallState?.collectLatest { paywallState ->
                when (paywallState) {
                    is PaywallDisplayState.Loading -> {
                        addLoadingView()
                    }

                    is PaywallDisplayState.Success -> {
                        uiBackground?.loaded?.apply {
                            this@HeliumPaywallView.apply(this)
                        }

                        webView?.let(::addSuccessView)
                    }

                    is PaywallDisplayState.Error -> {
                    }

                    PaywallDisplayState.Idle -> {
                    }
                }
            }
        }
        // Listeners saved by setPaywallEventHandlers before an owner existed are registered here,
        // then cleared so they are not registered twice.
        pendingEventListener?.let { listener ->
            heliumPaywallManager?.lifecycleListener
                ?.addHeliumEventListener(owner, listener)
        }
        pendingEventListener = null
    }

    internal fun addLoadingView() {
        // The guard keeps repeated Loading states from stacking more than one shimmer.
        if (shimmerView == null) {
            val view = ShimmerLayout.create(context)
            addView(view)
            shimmerView = view
        }
    }

    internal fun addSuccessView(webView: WebView) {
        // A view can have only one parent, and addView throws if the child already has one, so it
        // is detached from any previous parent first.
        if (webView.parent != this) {
            // Remove from previous parent if exists
            (webView.parent as? ViewGroup)?.removeView(webView)
            addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

        // Fades the shimmer out over 300 ms, then removes it and clears the field so a later
        // Loading state can add a fresh one; nothing happens if no shimmer is showing.
        shimmerView?.animate()
            ?.alpha(0f)
            ?.setDuration(300)
            ?.withEndAction {
                shimmerView?.let { removeView(it) }
                shimmerView = null
            }
            ?.start()
    }

    fun getBackgroundConfig(trigger: String): UiModeBackground? {
        return heliumPaywallManager?.getBackgroundConfig(trigger)
    }

    fun onBackPressed() {
        // Does nothing until a paywall has been loaded, because trigger is only set by
        // loadPaywall.
        trigger?.let { heliumPaywallManager?.onDestroy(it, true) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only an attach that finds no owner yet starts observing; later re-attaches keep the
        // existing owner and so never start a second collector.
        if (lifecycleOwner == null) {
            lifecycleOwner = findViewTreeLifecycleOwner()
            observePaywallState()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes the web view from whichever parent holds it so it can be attached elsewhere.
        webView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        if (Helium.isInitialized()) {
            // When there is no trigger, the event records "unknown" and the template lookup is
            // made with an empty trigger.
            val paywallClose = PaywallClose(
                System.currentTimeMillis(),
                trigger ?: "unknown",
                Helium.shared.getPaywallInfo(trigger ?: "")?.paywallTemplateName ?: "unknown",
                isSecondTry,
            )
            heliumPaywallManager?.lifecycleListener?.onHeliumEvent(paywallClose)
        }
    }

    companion object {
        /**
         * For a gradient, the stop colours are used in list order.
         */
        fun View.apply(uiBackground: UiBackground) {
            when (uiBackground) {
                is UiBackground.LinearGradient -> {
                    val colors = uiBackground.stops.map { it.colorInt }.toIntArray()
                    val gradientOrientation = getGradientOrientation(
                        uiBackground.startPoint,
                        uiBackground.endPoint
                    )
                    background = GradientDrawable(gradientOrientation, colors)
                }
                is UiBackground.Color -> {
                    setBackgroundColor(uiBackground.color)
                }
            }
        }

        private fun getGradientOrientation(
            startPoint: UiBackgroundPoint,
            endPoint: UiBackgroundPoint
        ): GradientDrawable.Orientation {
            // A larger y is treated as lower and a larger x as further right. For example, (0,0)
            // to (0,1) gives TOP_BOTTOM, and (0,1) to (1,0) has x rising and y falling, which
            // gives BL_TR. Identical points match no branch and fall through to TOP_BOTTOM.
            return when {
                // Vertical gradients
                startPoint.y < endPoint.y && startPoint.x == endPoint.x -> GradientDrawable.Orientation.TOP_BOTTOM
                startPoint.y > endPoint.y && startPoint.x == endPoint.x -> GradientDrawable.Orientation.BOTTOM_TOP

                // Horizontal gradients
                startPoint.x < endPoint.x && startPoint.y == endPoint.y -> GradientDrawable.Orientation.LEFT_RIGHT
                startPoint.x > endPoint.x && startPoint.y == endPoint.y -> GradientDrawable.Orientation.RIGHT_LEFT

                // Diagonal gradients
                startPoint.x < endPoint.x && startPoint.y < endPoint.y -> GradientDrawable.Orientation.TL_BR
                startPoint.x > endPoint.x && startPoint.y > endPoint.y -> GradientDrawable.Orientation.BR_TL
                startPoint.x > endPoint.x && startPoint.y < endPoint.y -> GradientDrawable.Orientation.TR_BL
                startPoint.x < endPoint.x && startPoint.y > endPoint.y -> GradientDrawable.Orientation.BL_TR

                // Default to vertical if unclear
                else -> GradientDrawable.Orientation.TOP_BOTTOM
            }
        }
    }
}
