/*
 * Builds a snapshot of the host app's version, label and SDK settings by reading the package
 * manager and the global Helium config each time create is called.
 */
package com.velnelia.paywall.core.identity.factory

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.identity.model.CodableApplicationInfo

class CodableApplicationInfoFactory(private val context: Context) {
    fun create(): CodableApplicationInfo {
        val packageManager = context.packageManager
        // Flags 0 asks for only the base package fields.
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)

        val bundleShortVersion = packageInfo.versionName
        // Uses the long version code so it works on every API level; for example, 42 becomes "42".
        val bundleVersion = PackageInfoCompat.getLongVersionCode(packageInfo).toString()
        // Null when versionName is null, otherwise combined, for example "1.2.0 (42)".
        val bundleShortVersionAndBundleVersion = bundleShortVersion?.let { "$bundleShortVersion ($bundleVersion)" }

        // Arguments are positional, so their order must match the CodableApplicationInfo
        // constructor.
        return CodableApplicationInfo(
            bundleShortVersion,
            bundleVersion,
            bundleShortVersionAndBundleVersion,
            context.applicationInfo.loadLabel(packageManager).toString(),
            Helium.config.heliumPlatform,
            Helium.config.heliumSdk,
            Helium.config.heliumSdkVersion,
            Helium.config.heliumWrapperSdkVersion,
            Helium.config.purchaseDelegate,
            Helium.config.latestInstallTimestamp
        )
    }
}
