/*
 * Four states a config download can be in: not yet started, in progress, succeeded or failed.
 */
package com.velnelia.paywall.core

sealed class HeliumConfigStatus {
    data object DownloadSuccess : HeliumConfigStatus()
    data object DownloadFailure : HeliumConfigStatus()
    data object NotYetDownloaded : HeliumConfigStatus()
    data object Downloading : HeliumConfigStatus()
}
