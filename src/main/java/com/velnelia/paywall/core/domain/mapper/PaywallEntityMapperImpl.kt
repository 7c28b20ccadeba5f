/*
 * Converts the SDK initialization response into domain objects in two passes. mapBundles resolves
 * an HTML bundle for every trigger, using getBundleId on the bundle URL and falling back to
 * PaywallBundle.Failed. map then pairs each trigger with that bundle and builds a
 * PaywallTriggerEntity with background styling, show and scroll flags and Stripe price data. Color
 * parsing failures are logged through the logger and turned into null rather than thrown.
 */
package com.velnelia.paywall.core.domain.mapper

import android.net.Uri
import com.velnelia.paywall.core.IapInfo
import com.velnelia.paywall.core.IntroOffer
import com.velnelia.paywall.core.LocalizedPriceData
import com.velnelia.paywall.core.SubscriptionInfo
import com.velnelia.paywall.core.domain.PaywallBundle
import com.velnelia.paywall.core.domain.PaywallTriggerEntity
import com.velnelia.paywall.core.logger.HeliumLogger
import com.velnelia.paywall.core.service.dto.InitializeSDKApiResponse
import com.velnelia.paywall.core.service.dto.PaywallBackgroundConfig
import com.velnelia.paywall.core.service.dto.PaywallComponentProps
import com.velnelia.paywall.core.service.dto.ServerProductPrice
import com.velnelia.paywall.manager.ColorLocation
import com.velnelia.paywall.manager.UiBackground
import com.velnelia.paywall.manager.UiBackgroundEntityResult
import com.velnelia.paywall.manager.UiBackgroundPoint
import com.velnelia.paywall.manager.UiModeBackground

/**
 * Holds no state but the logger, which only receives background-conversion errors.
 */
internal class PaywallEntityMapperImpl(
    private val logger: HeliumLogger = HeliumLogger.stdout,
) : PaywallEntityMapper {

    override fun map(
        response: InitializeSDKApiResponse,
        paywallBundles: Map<String, PaywallBundle>,
        isFallback: Boolean,
    ): List<PaywallTriggerEntity> {

        // Iterating the keys means getValue never throws. A trigger absent from paywallBundles is
        // dropped, but PaywallBundle.Failed is non-null and still yields an entity.
        return response.triggerToPaywalls.keys.mapNotNull { trigger ->
            val paywall = response.triggerToPaywalls.getValue(trigger)
            val bundle = paywallBundles[trigger]
            var bundleBackgroundConfigEntity: UiBackgroundEntityResult? = null
            // Stripe product IDs missing from response.stripeProducts are skipped, and a null
            // productsOfferedStripe becomes an empty map below.
            return@mapNotNull if (bundle != null) {
                // Map stripe products by ID
                val localizedStripePriceData = paywall.productsOfferedStripe?.mapNotNull { productId ->
                    response.stripeProducts?.get(productId)?.toLocalizedPriceData()?.let { productId to it }
                }?.toMap()
                // Null when resolvedConfig, baseStack or componentProps is absent, or when
                // conversion throws.
                bundleBackgroundConfigEntity = paywall.resolvedConfig?.baseStack?.componentProps?.toUiBackground()
                // A missing shouldShow counts as true, so only an explicit false hides the
                // paywall. shouldEnableScroll also defaults to true when the props are absent.
                PaywallTriggerEntity(
                    paywallID = paywall.paywallID,
                    trigger = trigger,
                    templateName = paywall.paywallTemplateName,
                    uuid = paywall.paywallUUID,
                    additionalPaywallFields = paywall.additionalPaywallFields,
                    experimentInfo = paywall.experimentInfo,
                    products = paywall.productIds,
                    uiBackground = bundleBackgroundConfigEntity,
                    bundle = bundle,
                    shouldShow = paywall.shouldShow != false,
                    shouldEnableScroll = paywall.resolvedConfig?.baseStack?.componentProps?.shouldEnableScroll ?: true,
                    experimentID = paywall.experimentID,
                    isFallback = isFallback,
                    stripeLocalizedPrices = localizedStripePriceData ?: emptyMap(),
                )
            } else {
                null
            }
        }
    }

    /**
     * Every trigger gets an entry. It is Html only when the URL, its extracted ID and matching
     * response.bundles HTML all exist, and Failed otherwise. For example, a last segment of
     * bundle_abc.html looks up response.bundles["abc"].
     */
    override fun mapBundles(response: InitializeSDKApiResponse): Map<String, PaywallBundle> {
        return response.triggerToPaywalls.keys.associate { trigger ->
            val bundleUrl = response.triggerToPaywalls[trigger]?.resolvedConfig?.baseStack?.componentProps?.bundleURL
            trigger to if (bundleUrl != null) {
                val bundleId = getBundleId(bundleUrl)
                if (bundleId != null) {
                    val bundleHtml = response.bundles?.get(bundleId)
                    if (bundleHtml != null) {
                        PaywallBundle.Html(
                            bundleId = bundleId,
                            htmlContent = bundleHtml,
                        )
                    } else {
                        PaywallBundle.Failed
                    }
                } else {
                    PaywallBundle.Failed
                }
            } else {
                PaywallBundle.Failed
            }
        }
    }

    /**
     * Takes the last path segment, cuts it at the first dot, then keeps the text after the last
     * bundle_ marker. bundle_abc.html gives abc, and abc.v2.html gives abc unchanged. The result
     * is null for a missing segment or an empty result such as .html.
     */
    override fun getBundleId(bundleUrl: String): String? {
        val fileName = Uri.parse(bundleUrl).lastPathSegment ?: return null
        val nameWithoutExt = fileName.split(".").firstOrNull()
        val uuid = nameWithoutExt?.split("bundle_")?.lastOrNull()

        return if (uuid.isNullOrEmpty()) null else uuid
    }

    /**
     * Light mode uses backgroundConfig and postLoadBackgroundConfig, and dark mode uses the
     * darkMode variants. Each slot is null when its config is absent or fails. Slot conversions
     * catch their own errors, so this catch covers anything outside them.
     */
    private fun PaywallComponentProps.toUiBackground(): UiBackgroundEntityResult? {
        return try {
            UiBackgroundEntityResult(
                lightMode = UiModeBackground(
                    preload = backgroundConfig?.toUiBackground(),
                    loaded = postLoadBackgroundConfig?.toUiBackground(),
                ),
                darkMode = UiModeBackground(
                    preload = darkModeBackgroundConfig?.toUiBackground(),
                    loaded = darkModePostLoadBackgroundConfig?.toUiBackground(),
                ),
            )
        } catch (e: Exception) {
            logger.e("Paywall background could not be processed - ${e.localizedMessage}")
            null
        }
    }

    /**
     * Any type other than linearGradient or color yields null. A malformed color makes parseColor
     * throw, which is logged here, so only this slot becomes null.
     */
    private fun PaywallBackgroundConfig.toUiBackground(): UiBackground? {
        return try {
            when (type) {
                "linearGradient" -> toGradient()
                "color" -> toColor()
                else -> null
            }
        } catch (e: Exception) {
            logger.e("Paywall background could not be processed - ${e.localizedMessage}")
            null
        }
    }

    /**
     * Null when value is absent. parseColor accepts forms like #RRGGBB or #AARRGGBB and throws on
     * others.
     */
    private fun PaywallBackgroundConfig.toColor(): UiBackground? {
        return this.value?.let { color ->
            UiBackground.Color(android.graphics.Color.parseColor(color))
        }
    }

    /**
     * A gradient is built only when stops, startPoint and endPoint are all present. One
     * unparseable stop color throws and discards the whole gradient. Locations and coordinates are
     * copied without range checks.
     */
    private fun PaywallBackgroundConfig.toGradient(): UiBackground? {
        return this.stops?.let { stops ->
            this.startPoint?.let { startPoint ->
                this.endPoint?.let { endPoint ->
                    val mappedStops = stops.map { stop ->
                        ColorLocation(
                            colorInt = android.graphics.Color.parseColor(stop.color),
                            location = stop.location.toDouble(),
                        )
                    }
                    val mappedStartPoint = UiBackgroundPoint(x = startPoint.x, y = startPoint.y)
                    val mappedEndPoint = UiBackgroundPoint(x = endPoint.x, y = endPoint.y)
                    UiBackground.LinearGradient(
                        stops = mappedStops,
                        startPoint = mappedStartPoint,
                        endPoint = mappedEndPoint,
                    )
                }
            }
        }
    }

    /**
     * Missing server fields default to empty strings, zero or false. Only the first intro offer is
     * kept, and its offerId is always null.
     */
    private fun ServerProductPrice.toLocalizedPriceData(): LocalizedPriceData {
        val subscriptionInfo = this.subscription?.let { subscription ->
            SubscriptionInfo(
                periodUnit = subscription.periodUnit ?: "",
                periodDuration = subscription.periodValue ?: 0,
                introOfferEligible = subscription.introOfferEligible ?: false,
                introOffer = subscription.introOffers?.firstOrNull()?.let { offer ->
                    IntroOffer(
                        offerId = null,
                        type = offer.type ?: "",
                        price = offer.price ?: 0.0,
                        displayPrice = offer.displayPrice ?: "",
                        periodUnit = offer.periodUnit ?: "",
                        periodValue = offer.periodValue ?: 0,
                        periodCount = offer.periodCount ?: 0,
                        paymentMode = offer.paymentMode ?: "",
                    )
                },
            )
        }

        // Set only for a one_time product without subscription data.
        val iapInfo = if (subscriptionInfo == null && this.productType == "one_time") {
            IapInfo(quantity = 1)
        } else {
            null
        }

        // locale and decimalSeparator are fixed here rather than taken from the response.
        return LocalizedPriceData(
            formattedPrice = this.formattedPrice ?: "",
            currency = this.currency ?: "",
            value = this.value ?: 0.0,
            currencySymbol = this.currencySymbol ?: "",
            localizedTitle = this.localizedTitle,
            localizedDescription = this.localizedDescription,
            locale = "",
            decimalSeparator = ".",
            this.productType,
            false,
            displayName = null,
            description = null,
            subscription = subscriptionInfo,
            iap = iapInfo,
        )
    }
}
