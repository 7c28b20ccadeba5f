package com.velnelia.paywall.core.utils

import java.util.Locale
import java.util.TimeZone

/**
 * Utility for parsing ISO8601 date strings from the server
 * Uses the server format with strict timezone standardization (UTC)
 */
internal interface DateTimeParser {
    @Suppress("UNUSED")
    fun format(
        timestamp: Long,
        format: String? = null,
        timeZone: TimeZone? = null,
        locale: Locale? = null
    ): String

    @Suppress("UNUSED")
    fun parseToTimestamp(dateString: String?): Long

    companion object {
        /**
         * Returns a new DateTimeParserImpl on every call; the parser keeps no per-instance state.
         */
        fun create(): DateTimeParser = DateTimeParserImpl()
    }
}
