/*
 * Gives the id shared by Cached and Html bundles, or null for Failed.
 */
@file:JvmName("PaywallBundleKt")

package com.velnelia.paywall.core.domain

internal val PaywallBundle.bundleId: String?
    get() = when (this) {
        is PaywallBundle.Cached -> bundleId
        is PaywallBundle.Html -> bundleId
        PaywallBundle.Failed -> null
    }
