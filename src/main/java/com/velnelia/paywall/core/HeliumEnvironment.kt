package com.velnelia.paywall.core

/**
 * Two environments, each carrying its name as the envValue string.
 */
enum class HeliumEnvironment(val envValue: String) {
    SANDBOX("SANDBOX"),
    PRODUCTION("PRODUCTION")
}
