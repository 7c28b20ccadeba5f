/*
 * Holds one gradient stop: a packed color integer and its position.
 */
package com.velnelia.paywall.manager

data class ColorLocation(val colorInt: Int, val location: Double)
