/*
 * Builds a screen snapshot from display metrics, the brightness setting and the night-mode bits,
 * reporting sizes in portrait terms so the result stays the same when the device rotates.
 */
package com.velnelia.paywall.core.identity.factory

import android.content.Context
import android.content.res.Configuration
import android.provider.Settings
import android.util.DisplayMetrics
import com.velnelia.paywall.core.identity.model.CodableScreenInfo
import kotlin.math.roundToInt

class CodableScreenInfoFactory(private val context: Context) {
    fun create(): CodableScreenInfo {
        val displayMetrics: DisplayMetrics = context.resources.displayMetrics
        val configuration: Configuration = context.resources.configuration

        // Falls back to -1 when the setting is missing, which gives about -0.0039 after
        // normalizing.
        val brightness = Settings.System.getFloat(
            context.contentResolver,
            Settings.System.SCREEN_BRIGHTNESS,
            -1f
        )
        // The setting ranges over 0..255, so 128 maps to about 0.502.
        val normalizedBrightness = brightness / 255f

        // The shorter side always becomes the width and the longer side the height, whatever the
        // orientation.
        val minSide = minOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
        val maxSide = maxOf(displayMetrics.widthPixels, displayMetrics.heightPixels)
        // Bounds convert pixels to dp and truncate, so 1080 px at density 2.625 gives 411; scale
        // rounds the density, so 2.625 becomes 3; dark mode checks only the night bits of uiMode.
        return CodableScreenInfo(
            brightness = normalizedBrightness,
            nativeScale = displayMetrics.density,
            nativeBoundsWidth = minSide,
            nativeBoundsHeight = maxSide,
            boundsWidth = (minSide / displayMetrics.density).toInt(),
            boundsHeight = (maxSide / displayMetrics.density).toInt(),
            scale = displayMetrics.density.roundToInt(),
            isDarkModeEnabled = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        )
    }
}
