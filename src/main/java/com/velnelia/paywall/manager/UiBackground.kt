/*
 * Describes a background fill: either one solid packed color or a linear gradient between two
 * points.
 */
package com.velnelia.paywall.manager

sealed class UiBackground {
    data class Color(val color: Int) : UiBackground()
    data class LinearGradient(
        val stops: List<ColorLocation>,
        val startPoint: UiBackgroundPoint,
        val endPoint: UiBackgroundPoint
    ) : UiBackground()
}
