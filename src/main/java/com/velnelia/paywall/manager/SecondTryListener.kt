/*
 * Callback through which a manager asks for a retry load of a trigger.
 */
package com.velnelia.paywall.manager

interface SecondTryListener {
    fun loadPaywallWithSecondTry(trigger: String): Boolean
}
