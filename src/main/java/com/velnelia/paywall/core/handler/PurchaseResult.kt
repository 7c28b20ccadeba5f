/*
 * Outcome of a purchase started from the paywall page, answered to the page as its status.
 */
package com.velnelia.paywall.core.handler

internal enum class PurchaseResult {
    Purchased,
    Restored,
    Cancelled,
    Pending,
    Failed,
}
