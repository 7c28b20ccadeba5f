/*
 * Settings of the dialog shown when a restore finds nothing: on by default with the default
 * strings, given custom strings, or turned off (properties null).
 */
package com.velnelia.paywall.core

internal class RestorePurchaseConfig {
    @Volatile
    var properties: RestorePurchaseConfigProperties? = RestorePurchaseConfigProperties()
        private set

    fun disableRestoreFailedDialog() {
        properties = null
    }

    /** A null string keeps the default one; setting strings turns the dialog on again. */
    fun setCustomRestoreFailedStrings(customTitle: String?, customMessage: String?, customCloseButtonText: String?) {
        val defaults = RestorePurchaseConfigProperties()
        properties = RestorePurchaseConfigProperties(
            title = customTitle ?: defaults.title,
            message = customMessage ?: defaults.message,
            closeButtonText = customCloseButtonText ?: defaults.closeButtonText,
        )
    }
}
