/*
 * The SDK's logging contract: one method per level and a settable level. The shared stdout logger
 * prints to standard output and starts at ERROR; Helium.initialize raises it to INFO on debuggable
 * builds unless a level was set through the config.
 */
package com.velnelia.paywall.core.logger

interface HeliumLogger {
    val logTag: String
    var logLevel: HeliumLogLevel

    fun e(message: String)
    fun w(message: String)
    fun i(message: String)
    fun d(message: String)
    fun v(message: String)

    companion object {
        val stdout: HeliumLogger = object : HeliumLogger {
            override val logTag: String = "Helium"

            @Volatile
            override var logLevel: HeliumLogLevel = HeliumLogLevel.ERROR

            override fun e(message: String) = log(HeliumLogLevel.ERROR, message)
            override fun w(message: String) = log(HeliumLogLevel.WARN, message)
            override fun i(message: String) = log(HeliumLogLevel.INFO, message)
            override fun d(message: String) = log(HeliumLogLevel.DEBUG, message)
            override fun v(message: String) = log(HeliumLogLevel.VERBOSE, message)

            private fun log(level: HeliumLogLevel, message: String) {
                // Levels are declared from most to least severe, so a smaller ordinal is more
                // severe.
                if (level.ordinal <= logLevel.ordinal) {
                    println("[$logTag] ${level.name}: $message")
                }
            }
        }
    }
}
