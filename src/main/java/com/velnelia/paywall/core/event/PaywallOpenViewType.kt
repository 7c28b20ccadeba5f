/*
 * How an opened paywall is shown: inside a host's layout or presented on its own screen. key is
 * the value written into events.
 */
package com.velnelia.paywall.core.event

enum class PaywallOpenViewType(val key: String) {
    EMBEDDED("embedded"),
    PRESENTED("presented"),
}
