package com.velnelia.paywall.core.identity.factory

import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import com.velnelia.paywall.core.identity.model.CodableLocale
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Currency
import java.util.Locale
import java.util.TimeZone

class CodableLocaleFactory(private val storeCountryCodeProvider: () -> String?) {
    companion object {
        /**
         * Kept in the companion, so it is shared by every factory instance. Fallbacks reuse the
         * last locale any instance built.
         */
        private var lastLocale: CodableLocale? = null
    }
    fun create(): CodableLocale {
        // Any failure during building yields the last built locale, or an all-null one.
        return try {
            buildCodableLocale(getLocaleCandidates())
        } catch (_: Exception) {
            emptyLocale()
        }
    }

    /**
     * With no earlier locale, every field is null and usesMetricSystem defaults to true.
     */
    private fun emptyLocale(): CodableLocale =
        lastLocale ?: CodableLocale(
            currentCountry = null,
            currentCurrency = null,
            currentCurrencySymbol = null,
            currentLanguage = null,
            preferredLanguages = emptyList(),
            currentTimeZone = null,
            currentTimeZoneName = null,
            decimalSeparator = null,
            storeCountryCode = null,
            usesMetricSystem = true
        )

    /**
     * Order matters: configured system locales first, then the default locale if it is not already
     * listed. The result may be empty.
     */
    private fun getLocaleCandidates(): List<Locale> {
        val candidates = mutableListOf<Locale>()

        // Primary: System configuration locales (list)
        try {
            val configLocales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
            for (i in 0 until configLocales.size()) {
                // Null entries are skipped.
                configLocales[i]?.let { candidates.add(it) }
            }
        } catch (_: Exception) {
            // Fall through to default
        }

        // Fallback: Locale.getDefault()
        try {
            val defaultLocale = Locale.getDefault()
            if (!candidates.contains(defaultLocale)) {
                candidates.add(defaultLocale)
            }
        } catch (_: Exception) {
            // Ignore
        }

        return candidates
    }

    /**
     * storeCountryCode always comes fresh from the provider. Other fields fall back to lastLocale
     * when extraction yields nothing.
     */
    private fun buildCodableLocale(localeCandidates: List<Locale>): CodableLocale {
        if (localeCandidates.isEmpty()) {
            return emptyLocale()
        }

        // Extract time zone from system
        val timeZone = listOf<() -> TimeZone?>(
            { TimeZone.getDefault() },
            { Calendar.getInstance().timeZone }
        ).firstNotNullOfOrNull { provider ->
            try {
                // A zone with an empty id counts as missing, so the next provider is tried.
                provider()?.takeIf { it.id.isNotEmpty() }
            } catch (_: Exception) {
                null
            }
        }

        // Extract country code (prioritize first non-empty result)
        val nonMetricCountryCodes = listOf("US", "LR", "MM")
        // Takes the first non-empty country across the candidates. Example: [en, fr-FR] gives
        // "FR".
        val countryCode = localeCandidates.firstNotNullOfOrNull { locale ->
            locale.country.takeIf { it.isNotEmpty() }
        }

        // Extract language code (prioritize first non-empty result)
        val languageCode = localeCandidates.firstNotNullOfOrNull { locale ->
            locale.language.takeIf { it.isNotEmpty() }
        }

        // Extract currency from the first locale with a country
        val currencyInfo = localeCandidates.firstNotNullOfOrNull { locale ->
            if (locale.country.isNotEmpty()) {
                try {
                    // Only locales with a country are tried. Unsupported ones throw and are
                    // skipped.
                    Currency.getInstance(locale)
                } catch (_: Exception) {
                    null
                }
            } else {
                null
            }
        }

        // Decimal format symbols, used for the decimal separator
        val symbols = localeCandidates.firstNotNullOfOrNull { locale ->
            try {
                DecimalFormatSymbols.getInstance(locale)
            } catch (_: Exception) {
                null
            }
        }

        // Extract preferred languages (language tags in BCP-47 format)
        val preferredLanguages = localeCandidates
            .mapNotNull { locale ->
                try {
                    // Tags are deduplicated below, keeping first-seen order.
                    locale.toLanguageTag().takeIf { it.isNotEmpty() }
                } catch (_: Exception) {
                    null
                }
            }
            .distinct()

        // Falls back to the previous country, then "US". usesMetricSystem is false only for
        // US, LR or MM.
        val currentCountry = countryCode ?: lastLocale?.currentCountry ?: "US"

        // Build final CodableLocale using ?: for fallback chain,
        // keeping previous values for properties that could not be extracted
        val codableLocale = CodableLocale(
            currentCountry = currentCountry,
            currentCurrency = currencyInfo?.currencyCode ?: lastLocale?.currentCurrency,
            currentCurrencySymbol = currencyInfo?.symbol ?: lastLocale?.currentCurrencySymbol,
            currentLanguage = languageCode ?: lastLocale?.currentLanguage,
            preferredLanguages = preferredLanguages.ifEmpty { lastLocale?.preferredLanguages ?: emptyList() },
            currentTimeZone = timeZone?.id ?: lastLocale?.currentTimeZone,
            currentTimeZoneName = timeZone?.displayName ?: lastLocale?.currentTimeZoneName,
            decimalSeparator = symbols?.decimalSeparator?.toString() ?: lastLocale?.decimalSeparator,
            storeCountryCode = storeCountryCodeProvider(),
            usesMetricSystem = currentCountry !in nonMetricCountryCodes
        )

        // Saved so that later calls can fill in fields they fail to extract.
        lastLocale = codableLocale
        return codableLocale
    }

}
