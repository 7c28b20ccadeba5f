/*
 * Serializable base stack whose four fields have no defaults, so decoding fails if any is absent.
 */
package com.velnelia.paywall.core.service.dto

import kotlinx.serialization.Serializable

@Serializable
data class PaywallResolvedConfigBaseStack(
    val id: String,
    val name: String,
    val type: String,
    val componentProps: PaywallComponentProps
)
