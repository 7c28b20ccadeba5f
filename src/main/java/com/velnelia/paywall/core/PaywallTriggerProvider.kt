/*
 * Resolves a trigger (or a paywall uuid) to the paywall to show; implemented by HeliumImpl.
 */
package com.velnelia.paywall.core

import com.velnelia.paywall.core.domain.PaywallTriggerEntity

internal interface PaywallTriggerProvider {
    fun fetchEntityAndContent(trigger: String): PaywallEntityAndContentResult

    fun fetchEntityByUUID(uuid: String): PaywallTriggerEntity?
}
