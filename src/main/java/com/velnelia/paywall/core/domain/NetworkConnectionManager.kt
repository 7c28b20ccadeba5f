/*
 * Tells whether the device can reach the internet.
 */
package com.velnelia.paywall.core.domain

internal interface NetworkConnectionManager {
    suspend fun isNetworkAvailable(): Boolean
}
