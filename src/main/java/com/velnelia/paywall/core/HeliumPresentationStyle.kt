/*
 * Two slide-in animations a paywall can be presented with.
 */
package com.velnelia.paywall.core

/**
 * Presentation style for paywalls.
 */
enum class HeliumPresentationStyle {
    SLIDE_LEFT,
    SLIDE_UP
}
