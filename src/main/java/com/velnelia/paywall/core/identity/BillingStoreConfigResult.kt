/*
 * Models a lookup that either fails or succeeds with a locale string.
 */
package com.velnelia.paywall.core.identity

internal sealed class BillingStoreConfigResult {
    data object Failure : BillingStoreConfigResult()
    data class Success(val locale: String) : BillingStoreConfigResult()

    /**
     * Collapses both cases to a nullable string: Success gives its locale and Failure gives null.
     */
    val localeValue: String?
        get() = when (this) {
            is Success -> locale
            Failure -> null
        }
}
