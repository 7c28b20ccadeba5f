/*
 * The screen Helium.presentPaywall starts. It reads its PaywallActivityConfig from the intent,
 * shows the trigger's paywall in a HeliumPaywallView with the presentation's event listener, shows
 * a second paywall in its place when the page asks for one, and closes when the paywall navigates
 * back. The live instances are kept so Helium can tell whether a paywall is on screen and hide it.
 */
package com.velnelia.paywall.ui

import android.os.Bundle
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.app.ActivityCompat
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.HeliumPresentationStyle
import com.velnelia.paywall.core.R
import com.velnelia.paywall.core.delegate.HeliumNavigationCommand
import com.velnelia.paywall.core.delegate.HeliumNavigationDispatcher
import com.velnelia.paywall.core.event.PaywallEventHandlers
import com.velnelia.paywall.manager.SecondTryListener
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

class HeliumPaywallActivity : ComponentActivity(), HeliumNavigationDispatcher, SecondTryListener {

    private var config: PaywallActivityConfig? = null
    private var paywallView: HeliumPaywallView? = null

    /** Taken from presentPaywall once; the second paywall of this screen reports to it too. */
    private var eventListener: PaywallEventHandlers? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = PaywallActivityConfig.fromIntent(intent)
        if (config == null || !Helium.isInitialized()) {
            finish()
            return
        }
        this.config = config
        eventListener = Helium.transientEventListener.getAndSet(null) as? PaywallEventHandlers
        liveInstances.add(WeakReference(this))

        setContentView(R.layout.activity_helium_paywall)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (this@HeliumPaywallActivity.config?.disableSystemBackNavigation == true) return
                paywallView?.onBackPressed()
                navigate(HeliumNavigationCommand.GoBack(false))
            }
        })
        showPaywall(config)
    }

    private fun showPaywall(config: PaywallActivityConfig) {
        val container = ActivityCompat.requireViewById<ViewGroup>(this, R.id.main)
        // Removing the previous paywall detaches it, which reports its PaywallClose.
        container.removeAllViews()
        val view = layoutInflater.inflate(R.layout.helium_paywall_view, container, false) as HeliumPaywallView
        eventListener?.let(view::setPaywallEventHandlers)
        view.attachSecondTryListener(this)
        container.addView(view)
        paywallView = view
        // Posted so the load starts once the view is attached and its listener is registered,
        // and so no event of this paywall is missed.
        view.post {
            view.loadPaywall(config.toLoadParameters(Helium.config.defaultLoadingBudgetInMs), this)
        }
    }

    /** Shows the second paywall in place of the first one. */
    override fun loadPaywallWithSecondTry(trigger: String): Boolean {
        val config = config?.copy(trigger = trigger)?.withSecondTry() ?: return false
        if (isFinishing) return false
        this.config = config
        showPaywall(config)
        return true
    }

    override fun navigate(command: HeliumNavigationCommand) {
        runOnUiThread {
            when (command) {
                is HeliumNavigationCommand.GoBack -> {
                    setResult(command.activityResult)
                    finish()
                }
            }
        }
    }

    override fun finish() {
        super.finish()
        // A paywall that slid up slides back down.
        if (config?.resolvedPresentationStyle() == HeliumPresentationStyle.SLIDE_UP) {
            overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down)
        }
    }

    override fun onDestroy() {
        liveInstances.removeAll { it.get() == null || it.get() === this }
        super.onDestroy()
    }

    companion object {
        private val liveInstances = CopyOnWriteArrayList<WeakReference<HeliumPaywallActivity>>()

        private fun openInstances(): List<HeliumPaywallActivity> =
            liveInstances.mapNotNull { it.get() }.filter { !it.isFinishing }

        val isPaywallPresented: Boolean
            get() = openInstances().isNotEmpty()

        fun finishMostRecent() {
            openInstances().lastOrNull()?.let { it.runOnUiThread { it.finish() } }
        }

        fun finishAll() {
            openInstances().forEach { it.runOnUiThread { it.finish() } }
        }
    }
}
