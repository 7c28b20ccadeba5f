/*
 * Defines the analytics operations and, in the companion, a process-wide singleton that owns the
 * Segment client and the shared BaseCoreAnalyticsData. The SDK feeds fallback state, download
 * status, init responses and paywall triggers into baseAnalyticsData through the
 * updateCoreAnalytics overloads. initialize must run before trackEvent has any effect. It builds a
 * CoreAnalyticsImpl that reads baseAnalyticsData through a lambda, so later updates reach events
 * without rebuilding the instance. reset returns every piece of companion state to its starting
 * values.
 */
package com.velnelia.paywall.core.analytics

import android.content.Context
import com.segment.analytics.kotlin.android.Analytics
import com.segment.analytics.kotlin.core.Analytics
import com.velnelia.paywall.core.HeliumConfigStatus
import com.velnelia.paywall.core.domain.PaywallTriggerEntity
import com.velnelia.paywall.core.event.HeliumEvent
import com.velnelia.paywall.core.experiment.ExperimentInfo
import com.velnelia.paywall.core.logger.HeliumLogger
import com.velnelia.paywall.core.service.dto.InitializeSDKApiResponse

/**
 * Protocol for core analytics operations
 */
interface CoreAnalytics {
    fun identifyUser()
    fun trackEvent(event: HeliumEvent)
    fun flush()
    fun reset()

    companion object {
        // This is null until initialize runs and again after reset.
        private var shared: CoreAnalytics? = null

        // The value is replaced wholesale on each update rather than mutated, so a holder of an
        // earlier copy keeps a consistent snapshot.
        internal var baseAnalyticsData: BaseCoreAnalyticsData = BaseCoreAnalyticsData.default
            private set

        // Each overload changes only its own fields; the response and trigger overloads delegate
        // to BaseCoreAnalyticsData's plus operators.
        internal fun updateCoreAnalytics(isFallback: Boolean) {
            baseAnalyticsData = baseAnalyticsData.copy(isFallback = isFallback)
        }

        internal fun updateCoreAnalytics(downloadStatus: HeliumConfigStatus) {
            baseAnalyticsData = baseAnalyticsData.copy(downloadStatus = downloadStatus)
        }

        internal fun updateCoreAnalytics(apiResponse: InitializeSDKApiResponse) {
            baseAnalyticsData = baseAnalyticsData + apiResponse
        }

        internal fun updateCoreAnalytics(entity: PaywallTriggerEntity) {
            baseAnalyticsData = baseAnalyticsData + entity
        }

        // Set only by initialize and cleared by reset, this gates trackEvent separately from
        // shared.
        private var isEnabled: Boolean = false
        // This stays null when the write-key client could not be built, so a later initialize with
        // the same pair tries again.
        private var currentCredentials: AnalyticsCredentials? = null

        /**
         * Get the shared CoreAnalytics instance
         */
        fun getShared(): CoreAnalytics? = shared

        /**
         * Create an analytics instance for failure tracking
         */
        fun Context.getFailureAnalytics(): Analytics {
            return Analytics(
                "<FAILURE_ANALYTICS_WRITE_KEY>",
                applicationContext
            ) {
                // A batch is uploaded once three events are queued or every ten seconds, whichever
                // comes first.
                this.flushAt = 3
                this.flushInterval = 10
                this.cdnHost = "failure-analytics.example"
                this.apiHost = "failure-analytics.example"
            }
        }

        /**
         * Create an analytics instance for initialization tracking
         */
        fun Context.createInitializationAnalytics(): Analytics {
            return Analytics(
                "<INITIALIZATION_ANALYTICS_WRITE_KEY>",
                applicationContext
            ) {
                this.flushAt = 3
                this.flushInterval = 10
                this.cdnHost = "init-analytics.example"
                this.apiHost = "init-analytics.example"
            }
        }

        /**
         * Create an analytics instance with given credentials
         */
        fun Context.createAnalytics(writeKey: String, host: String): Analytics? {
            // Any exception while building the client is printed and becomes null, which
            // initialize treats as the signal to use the failure-analytics client.
            return try {
                Analytics(
                    writeKey,
                    applicationContext
                ) {
                    this.flushAt = 3
                    this.flushInterval = 10
                    this.cdnHost = host
                    this.apiHost = host
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Initialize CoreAnalytics with the given configuration
         */
        internal fun initialize(
            context: Context,
            writeKey: String,
            host: String,
            logger: HeliumLogger = HeliumLogger.stdout,
            getExperimentInfoForTrigger: (String) -> ExperimentInfo?
        ) {
            val credentials = AnalyticsCredentials(writeKey = writeKey, host = host)

            // Data class equality compares both writeKey and host, so only an identical pair skips
            // re-creation.
            if (credentials == currentCredentials) {
                logger.i("Analytics already initialized with matching credentials, skipping")
                return
            }

            // Queued events in the previous client are flushed before it is replaced, so they are
            // not stranded.
            shared?.flush()

            val writeKeyAnalytics: Analytics? = context.createAnalytics(writeKey, host)

            // Because of this fallback, shared is never null after initialize returns.
            val analytics = writeKeyAnalytics ?: context.getFailureAnalytics()
            
            logger.v("Going to initialize analytics")
            shared = CoreAnalyticsImpl(
                context = context,
                coreAnalytics = analytics,
                getCoreAnalyticsData = { baseAnalyticsData },
                getExperimentInfoForTrigger = getExperimentInfoForTrigger
            )

            currentCredentials = if (writeKeyAnalytics != null) credentials else null
            isEnabled = true
            // The user is identified on the new client before any event can be tracked through it.
            shared?.identifyUser()
        }

        /**
         * Reset the shared instance
         */
        internal fun reset() {
            // Flushing before dropping the instance sends queued events; base data is cleared too,
            // so it does not carry into the next initialize.
            shared?.flush()
            shared = null
            isEnabled = false
            currentCredentials = null
            baseAnalyticsData = BaseCoreAnalyticsData.default
        }

        /**
         * Track an event
         */
        internal fun trackEvent(event: HeliumEvent): Boolean {
            if (!isEnabled) return false
            // trackEvent returns Unit, so the elvis branch fires only when shared is null.
            shared?.trackEvent(event) ?: return false
            return true
        }

        // Compared by value in initialize to detect a repeated setup.
        private data class AnalyticsCredentials(
            val writeKey: String,
            val host: String
        )
    }
}
