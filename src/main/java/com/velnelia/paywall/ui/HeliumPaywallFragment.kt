/*
 * Loads a paywall for a trigger string into a HeliumPaywallView and acts as that view's navigation
 * dispatcher. newInstance asks Helium.shared for the trigger's paywall info, returns null when it
 * says not to show, and otherwise stores the trigger in the arguments. If there is no trigger when
 * the view is created, the fragment pops itself off the back stack. Back presses go to the view
 * first and then to the activity's next handler. A GoBack command sets the activity result and
 * pops the back stack.
 */
package com.velnelia.paywall.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.R
import com.velnelia.paywall.core.delegate.HeliumNavigationCommand
import com.velnelia.paywall.core.delegate.HeliumNavigationDispatcher

/**
 * Container fragment that hosts a [HeliumPaywallView].
 */
class HeliumPaywallFragment : Fragment(), HeliumNavigationDispatcher {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_helium_paywall, container, false)

    /**
     * Assigned only in onViewCreated after a trigger is found, so reading it earlier, or when the
     * trigger is missing, throws.
     */
    private lateinit var paywallView: HeliumPaywallView
    /**
     * Read from the arguments bundle on each access; it is null unless the arguments were built by
     * newInstance.
     */
    private val trigger: String?
        get() = arguments?.getString(ARG_TRIGGER)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        val currentTrigger =
            trigger ?: run {
                // Without a trigger there is nothing to load, so dismiss
                fragmentManager?.popBackStack()
                // Leaving onViewCreated here means no paywall loads and no back callback is
                // registered.
                return
            }

        paywallView =
            view
                .findViewById<HeliumPaywallView>(R.id.helium_paywall_view)!!
                .also { paywallView ->
                    paywallView.loadPaywall(
                        trigger = currentTrigger,
                        navigationDispatcher = this@HeliumPaywallFragment,
                    )
                }

        // Handle hardware back button
        val backPressCallback =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    paywallView.onBackPressed()

                    // Disable this callback and re-dispatch so the next handler runs
                    isEnabled = false
                    // The callback is now disabled, so this dispatch skips it and reaches the next
                    // enabled handler or the activity's default back action; the callback stays
                    // off afterwards.
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                }
            }

        // Tying the callback to viewLifecycleOwner removes it when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressCallback)
    }

    override fun navigate(command: HeliumNavigationCommand) {
        when (command) {
            is HeliumNavigationCommand.GoBack -> {
                activity?.setResult(command.activityResult)

                fragmentManager?.popBackStack()
            }
        }
    }

    companion object {
        const val ARG_TRIGGER = "trigger"

        /**
         * Create a new instance of [HeliumPaywallFragment] for the given trigger.
         *
         * @return the fragment, or null if the paywall info for the
         *    trigger says it should not be shown.
         */
        fun newInstance(trigger: String): Fragment? {
            val info = Helium.shared.getPaywallInfo(trigger)
            // Null info (nothing known for the trigger) still yields a fragment; only an explicit
            // shouldShow of false returns null.
            if (info != null && !info.shouldShow) {
                return null
            }

            return HeliumPaywallFragment().apply {
                arguments =
                    Bundle().apply {
                        putString(ARG_TRIGGER, trigger)
                    }
            }
        }
    }
}
