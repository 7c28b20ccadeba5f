package com.velnelia.paywall.ui

import android.content.Intent
import com.velnelia.paywall.core.HeliumPresentationStyle
import com.velnelia.paywall.manager.PaywallLoadParameters
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Serializable configuration for launching a paywall activity.
 *
 * The config is serialized to a JSON string when placed in the [Intent] and
 * read back with [fromIntent].
 */
@Serializable
data class PaywallActivityConfig(
    /** The paywall trigger. */
    val trigger: String,

    /** Whether this is a second presentation attempt. */
    val isSecondTry: Boolean = false,

    val fullscreen: Boolean = false,

    /** Disable system back navigation. */
    val disableSystemBackNavigation: Boolean = false,

    /** Override the default loading budget in milliseconds. */
    val loadingBudgetInMs: Long? = null,

    /**
     * Presentation style, serialized as the [HeliumPresentationStyle] enum name.
     * Defaults to "SLIDE_UP".
     */
    val presentationStyle: String = "SLIDE_UP",

    /** When true, the paywall is skipped if the user is already entitled. */
    val dontShowIfAlreadyEntitled: Boolean? = null,

    /** Custom traits serialized as a map of key-value pairs (nested JSON values preserved). */
    val customPaywallTraits: Map<String, JsonElement>? = null,
) {
    /**
     * Convert to [PaywallLoadParameters].
     *
     * @param defaultLoadingBudgetInMs The default used when [loadingBudgetInMs] is null.
     */
    fun toLoadParameters(defaultLoadingBudgetInMs: Long): PaywallLoadParameters {
        // A null dontShowIfAlreadyEntitled is passed on as false, and a null loadingBudgetInMs
        // takes the caller's default.
        return PaywallLoadParameters(
            trigger = trigger,
            isSecondTry = isSecondTry,
            embedded = false,
            loadingBudgetInMs = loadingBudgetInMs ?: defaultLoadingBudgetInMs,
            customPaywallTraits = customPaywallTraits,
            dontShowIfAlreadyEntitled = dontShowIfAlreadyEntitled == true,
        )
    }

    /** Create a copy suitable for the second try attempt. */
    fun withSecondTry(): PaywallActivityConfig = copy(isSecondTry = true)

    /** Put this config into an Intent as a serialized JSON string extra. */
    fun putInIntent(intent: Intent) {
        // Writing again under the same key replaces any config already in the intent.
        intent.putExtra(EXTRA_KEY, toJson())
    }

    /** Serialize to a JSON string suitable for storage in an [Intent] extra. */
    fun toJson(): String = json.encodeToString(serializer(), this)

    /**
     * Resolve the serialized presentation style string to a [HeliumPresentationStyle] enum value,
     * falling back to SLIDE_LEFT for unknown names.
     */
    fun resolvedPresentationStyle(): HeliumPresentationStyle =
        try {
            // valueOf needs the exact, case-sensitive enum constant name, e.g. "SLIDE_UP", not
            // "slide_up".
            HeliumPresentationStyle.valueOf(presentationStyle)
        } catch (e: IllegalArgumentException) {
            // Unrecognized names fall back here instead of letting the exception escape.
            HeliumPresentationStyle.SLIDE_LEFT
        }

    companion object {
        private const val EXTRA_KEY = "paywall_activity_config"

        /**
         * Unknown keys are ignored so JSON carrying extra fields still decodes; fields left at
         * their defaults are not encoded and come back as the same defaults.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** Deserialize a config from a JSON string. */
        fun fromJson(jsonString: String): PaywallActivityConfig = json.decodeFromString(serializer(), jsonString)

        /** Extract a config from an Intent. Returns null if no config is present. */
        fun fromIntent(intent: Intent): PaywallActivityConfig? {
            // Only a missing extra yields null; a present but malformed string still reaches
            // fromJson and throws.
            val jsonString = intent.getStringExtra(EXTRA_KEY) ?: return null
            return fromJson(jsonString)
        }
    }
}
