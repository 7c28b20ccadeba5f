/*
 * Holds one introductory offer's price, display text, period and payment mode as values that
 * kotlinx.serialization can encode and decode.
 */
package com.velnelia.paywall.core

import kotlinx.serialization.Serializable

@Serializable
data class IntroOffer(
    val offerId: String?,
    val type: String,
    val price: Double,
    val displayPrice: String,
    val periodUnit: String,
    val periodValue: Int,
    val periodCount: Int,
    val paymentMode: String
)
