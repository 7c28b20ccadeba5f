/*
 * Implemented by whatever hosts a paywall (activity, fragment, host app) to carry out its
 * navigation commands.
 */
package com.velnelia.paywall.core.delegate

fun interface HeliumNavigationDispatcher {
    fun navigate(command: HeliumNavigationCommand)

    companion object {
        /** Ignores every command. */
        val unimplemented: HeliumNavigationDispatcher = HeliumNavigationDispatcher { }
    }
}
