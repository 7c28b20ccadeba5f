package com.velnelia.paywall.core

import kotlinx.serialization.Serializable

/**
 * Subscription part of LocalizedPriceData: the billing period and the intro offer, if any, the
 * user can get.
 */
@Serializable
data class SubscriptionInfo(
    val periodUnit: String,
    val periodDuration: Int,
    val introOfferEligible: Boolean,
    val introOffer: IntroOffer?
)
