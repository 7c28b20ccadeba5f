/*
 * Builds a device snapshot from the UI mode type, the secure ANDROID_ID setting, the current
 * orientation, the OS release and the manufacturer plus model.
 */
package com.velnelia.paywall.core.identity.factory

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.velnelia.paywall.core.R
import com.velnelia.paywall.core.identity.model.CodableDeviceInfo

internal class CodableDeviceInfoFactory(private val context: Context) {
    fun create(): CodableDeviceInfo {
        // Masking keeps only the UI mode type bits and drops the night-mode bits; normal or
        // unlisted types fall through to the isTablet resource check.
        val idiomValue = when (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK) {
            android.content.res.Configuration.UI_MODE_TYPE_TELEVISION -> "TV"
            android.content.res.Configuration.UI_MODE_TYPE_WATCH -> "Watch"
            android.content.res.Configuration.UI_MODE_TYPE_CAR -> "Car"
            else -> if (context.resources.getBoolean(R.bool.isTablet)) "Tablet" else "Phone"
        }

        val identifierForVendor = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        // Passed on as the raw Configuration int, where 0 means undefined.
        val orientationValue = context.resources.configuration.orientation // 1: portrait, 2: landscape

        return CodableDeviceInfo(
            currentDeviceIdentifier = identifierForVendor,
            orientation = orientationValue,
            systemName = "Android",
            systemVersion = Build.VERSION.RELEASE,
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
            userInterfaceIdiom = idiomValue
        )
    }
}
