/*
 * Why a configuration was served from the fallbacks.
 */
package com.velnelia.paywall.core.domain

internal data class ConfigurationFallbackResult(val errorMessage: String)
