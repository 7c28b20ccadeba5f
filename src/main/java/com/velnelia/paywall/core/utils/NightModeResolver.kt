package com.velnelia.paywall.core.utils

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.HeliumLightDarkMode

/**
 * Resolves the SDK's [HeliumLightDarkMode] to a standard Android configuration night mode flag.
 */
internal object NightModeResolver {

    /**
     * Resolves the effective UI mode and returns the corresponding night mode flag.
     *
     * @return [Configuration.UI_MODE_NIGHT_YES] (32) if dark mode is active,
     *         [Configuration.UI_MODE_NIGHT_NO] (16) if light mode is active,
     *         or `null` for [HeliumLightDarkMode.SYSTEM] when AppCompat does not force a mode,
     *         where the caller should query the host app's actual state.
     */
    fun resolveNightModeFlag(): Int? {
        // An explicit DARK or LIGHT from Helium.uiMode wins; AppCompat's default is consulted only
        // for SYSTEM.
        return when (Helium.uiMode) {
            HeliumLightDarkMode.DARK -> Configuration.UI_MODE_NIGHT_YES
            HeliumLightDarkMode.LIGHT -> Configuration.UI_MODE_NIGHT_NO
            HeliumLightDarkMode.SYSTEM -> {
                // Any AppCompat mode other than YES or NO, including follow-system and
                // auto-battery, yields null.
                when (AppCompatDelegate.getDefaultNightMode()) {
                    AppCompatDelegate.MODE_NIGHT_YES -> Configuration.UI_MODE_NIGHT_YES
                    AppCompatDelegate.MODE_NIGHT_NO -> Configuration.UI_MODE_NIGHT_NO
                    else -> null // FOLLOW_SYSTEM or UNSPECIFIED -- caller queries host app state
                }
            }
        }
    }

    /**
     * Returns `true` if the effective UI mode is dark, using the SDK's configuration
     * and falling back to querying the host app's [Configuration] otherwise.
     *
     * @param context Application or Activity context
     * @return `true` if dark mode is active
     */
    fun isDarkMode(context: Context): Boolean {
        val nightModeFlag = resolveNightModeFlag()
        return when (nightModeFlag) {
            Configuration.UI_MODE_NIGHT_YES -> true
            Configuration.UI_MODE_NIGHT_NO -> false
            else -> {
                // Reached only when resolveNightModeFlag returns null; the context's configuration
                // then decides.
                val config = context.resources.configuration
                // uiMode also carries device-type bits, so the mask keeps only the night bits
                // before comparing.
                val uiMode = config.uiMode and Configuration.UI_MODE_NIGHT_MASK
                uiMode == Configuration.UI_MODE_NIGHT_YES
            }
        }
    }
}
