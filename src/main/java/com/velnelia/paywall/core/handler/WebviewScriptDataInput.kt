/*
 * Bundles a merged-context string and a localized-prices string into one immutable value.
 */
package com.velnelia.paywall.core.handler

internal data class WebviewScriptDataInput(
    val mergedContext: String,
    val localizedPrices: String
)
