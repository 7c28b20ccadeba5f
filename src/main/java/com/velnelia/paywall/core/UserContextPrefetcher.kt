/*
 * Computes user-context values that are slow to get before the first request needs them. Google
 * Pay availability (whether the Google Wallet app is installed) is stored in
 * CodableUserContext.prefetchedGooglePayAvailable, which every later user context carries.
 */
package com.velnelia.paywall.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.PowerManager
import com.velnelia.paywall.core.identity.model.CodableUserContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UserContextPrefetcher(private val context: Context) {

    suspend fun prefetchAsync() = withContext(Dispatchers.IO) {
        CodableUserContext.prefetchedGooglePayAvailable.set(isGooglePayAvailable())
    }

    private fun isGooglePayAvailable(): Boolean = try {
        context.packageManager.getPackageInfo(GOOGLE_WALLET_PACKAGE, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    companion object {
        private const val GOOGLE_WALLET_PACKAGE = "com.google.android.apps.walletnfcrel"

        /**
         * Whether battery saver is on; null when the power service is not available.
         */
        fun getLowPowerMode(context: Context): Boolean? =
            (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode
    }
}
