/*
 * Appearance choices: always light, always dark, or following the system.
 */
package com.velnelia.paywall.core

enum class HeliumLightDarkMode {
    LIGHT,
    DARK,
    SYSTEM
}
