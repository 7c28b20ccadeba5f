/*
 * Holds the background shown before loading finishes and the one shown after; either may be null.
 */
package com.velnelia.paywall.manager

data class UiModeBackground(
    val preload: UiBackground?,
    val loaded: UiBackground?
)
