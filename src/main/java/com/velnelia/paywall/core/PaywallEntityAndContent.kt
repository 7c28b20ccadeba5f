/*
 * Pairs a paywall trigger entity with its content, visible only within this module.
 */
package com.velnelia.paywall.core

import com.velnelia.paywall.core.domain.PaywallContent
import com.velnelia.paywall.core.domain.PaywallTriggerEntity

internal data class PaywallEntityAndContent(
    val entity: PaywallTriggerEntity,
    val content: PaywallContent,
) {
    /**
     * Read from the entity on each access, never from the content.
     */
    val isFallback: Boolean get() = entity.isFallback
}
