/*
 * Checks whether the device has a usable internet connection by reading the active network's
 * capabilities from ConnectivityManager on the IO dispatcher. A missing service, active network or
 * capabilities object gives false instead of throwing.
 */
package com.velnelia.paywall.core.domain

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android implementation of [NetworkConnectionManager]
 *
 * Uses Android's ConnectivityManager to check network availability.
 */
internal class NetworkConnectionManagerImpl(
    private val context: Context
) : NetworkConnectionManager {

    override suspend fun isNetworkAvailable(): Boolean = withContext(Dispatchers.IO) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return@withContext false

        // No active network, or no capabilities for it, counts as offline.
        val activeNetwork = connectivityManager.activeNetwork ?: return@withContext false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return@withContext false

        // Needs both the internet and validated capabilities, so an unvalidated network counts as
        // unavailable. A network with none of the Wi-Fi, cellular or Ethernet transports also
        // gives false.
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
            (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
    }
}
