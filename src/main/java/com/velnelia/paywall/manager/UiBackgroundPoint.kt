/*
 * Holds one end of a gradient's axis, in coordinates relative to the view.
 */
package com.velnelia.paywall.manager

data class UiBackgroundPoint(val x: Double, val y: Double)
