/*
 * Navigation a paywall asks of the screen that hosts it.
 */
package com.velnelia.paywall.core.delegate

import android.app.Activity

sealed class HeliumNavigationCommand {
    /** Close the paywall; success tells the host whether it ended with an entitlement. */
    data class GoBack(val success: Boolean = true) : HeliumNavigationCommand() {
        val activityResult: Int get() = if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED
    }
}
