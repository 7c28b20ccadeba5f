/*
 * Remembers the session id of the latest paywall load per trigger, for the paywall session id of
 * analytics events.
 */
package com.velnelia.paywall.core

import java.util.concurrent.ConcurrentHashMap

internal object PaywallSessionTracker {
    private val sessionIds = ConcurrentHashMap<String, String>()

    fun addSessionId(trigger: String, sessionId: String) {
        sessionIds[trigger] = sessionId
    }

    fun getSessionId(trigger: String): String? = sessionIds[trigger]
}
