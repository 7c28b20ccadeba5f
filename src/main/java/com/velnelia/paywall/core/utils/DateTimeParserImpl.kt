package com.velnelia.paywall.core.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Utility for parsing ISO8601 date strings from the server
 * Uses the server format with strict timezone standardization (UTC)
 */
internal class DateTimeParserImpl : DateTimeParser {

    /**
     * Parse ISO8601 date string into UNIX timestamp (seconds).
     * The string is always interpreted as UTC.
     */
    override fun parseToTimestamp(
        dateString: String?
    ): Long {
        // 1. Handle Empty/Null Explicitly
        if (dateString.isNullOrEmpty()) {
            // Empty, null and unparseable input all yield 0L, so callers cannot tell them apart.
            return 0L
        }

        // 2. Try Locale.US first.
        parseTimestampWithLocale(dateString, Locale.US)?.let { return it }

        // 3. Fallback to the user's device locale.
        return parseTimestampWithLocale(dateString, Locale.getDefault())
            ?: 0L
    }

    private fun parseTimestampWithLocale(
        dateString: String,
        locale: Locale
    ): Long? {
        return try {
            // A new SimpleDateFormat is built per call, since that class is not thread-safe.
            SimpleDateFormat(DEFAULT_SERVER_FORMAT, locale).apply {
                timeZone = SERVER_TIME_ZONE
            }.parse(dateString)?.let { it.time / 1000 }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Format timestamp into a human-readable string.
     * Defaults to standard server format (UTC).
     */
    override fun format(
        timestamp: Long,
        format: String?,
        timeZone: TimeZone?,
        locale: Locale?
    ): String {
        val targetFormat = format ?: DEFAULT_SERVER_FORMAT
        val targetLocale = locale ?: Locale.US
        val sdf = SimpleDateFormat(targetFormat, targetLocale)
        sdf.timeZone = timeZone ?: SERVER_TIME_ZONE
        // Date takes milliseconds, whereas parseToTimestamp returns seconds.
        return sdf.format(Date(timestamp))
    }

    companion object {
        /**
         * 'Z' is matched as a literal letter, not an offset; the UTC zone set on the formatter
         * supplies the offset.
         */
        private const val DEFAULT_SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        val SERVER_TIME_ZONE: TimeZone = TimeZone.getTimeZone("UTC")
    }
}
