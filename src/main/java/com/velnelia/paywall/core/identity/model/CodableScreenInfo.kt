/*
 * Holds a serializable snapshot of screen measurements and the dark-mode flag, and builds RectData
 * values from the stored native and regular widths and heights.
 */
package com.velnelia.paywall.core.identity.model

import kotlinx.serialization.Serializable

@Serializable
data class CodableScreenInfo(
    val brightness: Float,
    val nativeBoundsWidth: Int,
    val nativeBoundsHeight: Int,
    val nativeScale: Float,
    val boundsWidth: Int,
    val boundsHeight: Int,
    val scale: Int,
    val isDarkModeEnabled: Boolean
) {
    /**
     * Built anew on every read from the stored integers, with both leading values fixed at 0f.
     */
    val nativeBounds: RectData
        get() = RectData(0f, 0f, nativeBoundsWidth.toFloat(), nativeBoundsHeight.toFloat())

    val bounds: RectData
        get() = RectData(0f, 0f, boundsWidth.toFloat(), boundsHeight.toFloat())
}
