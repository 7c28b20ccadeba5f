/*
 * Log levels from the most to the least severe. A logger prints a message when the message's
 * level is at or above (no less severe than) the level it is set to.
 */
package com.velnelia.paywall.core.logger

enum class HeliumLogLevel {
    ERROR,
    WARN,
    INFO,
    DEBUG,
    VERBOSE
}
