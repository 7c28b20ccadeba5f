/*
 * Sends each SDK log line to the stdout logger and, while a native module is current and the line
 * is at or above logLevel, also to JavaScript as an onHeliumLogEvent with a numeric level.
 */
package expo.modules.paywallsdk

import com.velnelia.paywall.core.logger.HeliumLogLevel
import com.velnelia.paywall.core.logger.HeliumLogger

/**
 * Custom logger that bridges Kotlin SDK logs to JavaScript via NativeModuleManager
 */
class BridgingLogger : HeliumLogger {
  override val logTag: String = "Helium"
  override var logLevel: HeliumLogLevel = HeliumLogLevel.ERROR

  // Keep a stdout logger for console output
  private val stdoutLogger: HeliumLogger = HeliumLogger.stdout

  override fun e(message: String) {
    stdoutLogger.e(message)
    // Levels run from 1 for error to 5 for verbose, one per logging method below.
    sendLogEvent(1, message)
  }

  override fun w(message: String) {
    stdoutLogger.w(message)
    sendLogEvent(2, message)
  }

  override fun i(message: String) {
    stdoutLogger.i(message)
    sendLogEvent(3, message)
  }

  override fun d(message: String) {
    stdoutLogger.d(message)
    sendLogEvent(4, message)
  }

  override fun v(message: String) {
    stdoutLogger.v(message)
    sendLogEvent(5, message)
  }

  /**
   * Send log event back to JavaScript
   */
  private fun sendLogEvent(level: Int, message: String) {
    // With no current module the line still reaches stdout, but no event is sent.
    if (NativeModuleManager.getCurrentModule() == null) {
      return
    }
    // Only lines at or above the set level are sent (ERROR is 1, VERBOSE is 5).
    if (level > logLevel.ordinal + 1) {
      return
    }

    // Metadata is always sent as an empty map.
    val metadata = mapOf<String, Any?>()

    // Use NativeModuleManager to send log event
    NativeModuleManager.safeSendEvent(
      "onHeliumLogEvent",
      mapOf(
        "level" to level,
        "category" to logTag,
        "message" to "[$logTag] $message",
        "metadata" to metadata,
      ),
    )
  }
}
