/*
 * Pairs the background settings for the light and dark UI modes.
 */
package com.velnelia.paywall.manager

data class UiBackgroundEntityResult(
    val lightMode: UiModeBackground,
    val darkMode: UiModeBackground
)
