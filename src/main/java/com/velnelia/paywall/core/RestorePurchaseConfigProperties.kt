/*
 * Texts of the restore-failed dialog.
 */
package com.velnelia.paywall.core

/**
 * Default dialog texts; RestorePurchaseConfig uses each default wherever a custom string is null.
 */
internal data class RestorePurchaseConfigProperties(
    val title: String = "Restore Failed",
    val message: String = "We couldn't find any previous purchases to restore.",
    val closeButtonText: String = "OK",
)
