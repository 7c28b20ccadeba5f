/*
 * Turns a Play product, with the base plan and offer chosen for it, into the LocalizedPriceData
 * sent to the paywall page. A subscription's price is its offer's last (recurring) pricing phase;
 * an earlier phase is the intro offer. A subscription offer is picked by selectSubscriptionOffer,
 * as the Play Store delegate picks the one it buys, so the page shows what a purchase would charge.
 */
package com.velnelia.paywall.core.price

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.velnelia.paywall.core.IapInfo
import com.velnelia.paywall.core.IntroOffer
import com.velnelia.paywall.core.LocalizedPriceData
import com.velnelia.paywall.core.SubscriptionInfo
import com.velnelia.paywall.delegate.selectSubscriptionOffer
import java.text.DecimalFormatSymbols
import java.util.Currency
import java.util.Locale

internal object PriceDataExtractor {

    private val isoPeriod = Regex("^P(\\d+)([DWMY])$")

    /** Null when the product has no price for the given plan and offer. */
    fun create(productDetails: ProductDetails, basePlanId: String?, offerId: String?): LocalizedPriceData? {
        return if (productDetails.productType == BillingClient.ProductType.INAPP) {
            val offer = productDetails.oneTimePurchaseOfferDetailsList?.find { it.offerId == offerId }
                ?: productDetails.oneTimePurchaseOfferDetails
                ?: return null
            priceData(
                productDetails, offer.formattedPrice, offer.priceCurrencyCode, offer.priceAmountMicros,
                subscription = null, iap = IapInfo(quantity = 1),
            )
        } else {
            val offers = productDetails.subscriptionOfferDetails ?: return null
            val offer = selectSubscriptionOffer(offers, basePlanId, offerId) ?: return null
            val phases = offer.pricingPhases.pricingPhaseList
            val recurring = phases.lastOrNull() ?: return null
            val (periodUnit, periodDuration) = parsePeriod(recurring.billingPeriod) ?: return null
            val introOffer = phases.takeIf { it.size > 1 }?.first()?.let { intro ->
                val (introUnit, introValue) = parsePeriod(intro.billingPeriod) ?: return null
                IntroOffer(
                    offerId = offer.offerId,
                    type = "introductory",
                    price = intro.priceAmountMicros / MICROS,
                    displayPrice = intro.formattedPrice,
                    periodUnit = introUnit,
                    periodValue = introValue,
                    periodCount = maxOf(intro.billingCycleCount, 1),
                    paymentMode = when {
                        intro.priceAmountMicros == 0L -> "freeTrial"
                        intro.billingCycleCount <= 1 -> "payUpFront"
                        else -> "payAsYouGo"
                    },
                )
            }
            priceData(
                productDetails, recurring.formattedPrice, recurring.priceCurrencyCode, recurring.priceAmountMicros,
                subscription = SubscriptionInfo(
                    periodUnit = periodUnit,
                    periodDuration = periodDuration,
                    // Play lists only the offers the user is eligible for.
                    introOfferEligible = introOffer != null,
                    introOffer = introOffer,
                ),
                iap = null,
            )
        }
    }

    private fun priceData(
        productDetails: ProductDetails,
        formattedPrice: String,
        currencyCode: String,
        priceMicros: Long,
        subscription: SubscriptionInfo?,
        iap: IapInfo?,
    ): LocalizedPriceData {
        val locale = Locale.getDefault()
        return LocalizedPriceData(
            formattedPrice = formattedPrice,
            currency = currencyCode,
            value = priceMicros / MICROS,
            currencySymbol = Currency.getInstance(currencyCode).getSymbol(locale),
            localizedTitle = productDetails.title,
            localizedDescription = productDetails.description,
            locale = locale.toLanguageTag(),
            decimalSeparator = DecimalFormatSymbols.getInstance(locale).decimalSeparator.toString(),
            productType = productDetails.productType,
            familyShareable = false,
            displayName = productDetails.name,
            description = productDetails.description,
            subscription = subscription,
            iap = iap,
        )
    }

    /** "P1W" → ("week", 1); null for anything else than one ISO 8601 unit. */
    private fun parsePeriod(billingPeriod: String): Pair<String, Int>? {
        val match = isoPeriod.find(billingPeriod) ?: return null
        val unit = when (match.groupValues[2]) {
            "D" -> "day"
            "W" -> "week"
            "M" -> "month"
            else -> "year"
        }
        return unit to match.groupValues[1].toInt()
    }

    private const val MICROS = 1_000_000.0
}
