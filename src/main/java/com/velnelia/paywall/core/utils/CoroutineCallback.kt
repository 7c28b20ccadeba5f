package com.velnelia.paywall.core.utils

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs [block] alongside a watchdog coroutine that invokes [onTimeout] after [timeout] ms
 * unless [block] finishes first. The watchdog is cancelled once [block] returns or throws.
 */
internal suspend fun <T> withTimeoutCallback(timeout: Long, onTimeout: () -> Unit, block: suspend () -> T): T {
    return coroutineScope {
        val watchdog = launch {
            delay(timeout)
            onTimeout()
        }
        try {
            block()
        } finally {
            // Without this cancel, coroutineScope would wait out the watchdog's full delay and
            // still fire onTimeout after block returned.
            watchdog.cancel()
        }
    }
}
