/*
 * Carries an intro offer's price, display price, payment mode and period for kotlinx
 * serialization.
 */
package com.velnelia.paywall.core.service.dto

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so keys missing from the input decode as null.
 */
@Serializable
data class ServerIntroOffer(
    val type: String? = null,
    val price: Double? = null,
    val displayPrice: String? = null,
    val periodUnit: String? = null,
    val periodValue: Int? = null,
    val periodCount: Int? = null,
    val paymentMode: String? = null
)
