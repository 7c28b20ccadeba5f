/*
 * Turns each HeliumEvent into a HeliumPaywallLoggedEvent for analytics logging. mapEvent builds
 * the inner event object with toJsonEvent, which takes a per-type field map from
 * mapToAnalyticsPayload, adds a "type" name from getEventName and drops absent fields. It then
 * merges that object with identity data, base analytics data, optional experiment info and the
 * paywall session id. Most per-type helpers build on mapPaywallContextEvent, which supplies
 * trigger, template name, second-try flag and timestamp, and mapProductEvent adds the product key
 * to those. All timestamps are formatted by the injected DateTimeParser, and the class keeps no
 * mutable state of its own.
 */
package com.velnelia.paywall.core.analytics

import com.velnelia.paywall.core.HeliumConfigStatus
import com.velnelia.paywall.core.IdentityAnalyticsData
import com.velnelia.paywall.core.event.CustomPaywallAction
import com.velnelia.paywall.core.event.HeliumEvent
import com.velnelia.paywall.core.event.InitializeCalled
import com.velnelia.paywall.core.event.InitializeStart
import com.velnelia.paywall.core.event.PaywallButtonPressed
import com.velnelia.paywall.core.event.PaywallClose
import com.velnelia.paywall.core.event.PaywallContextEvent
import com.velnelia.paywall.core.event.PaywallDismissed
import com.velnelia.paywall.core.event.PaywallOpen
import com.velnelia.paywall.core.event.PaywallOpenFailed
import com.velnelia.paywall.core.event.PaywallSkipped
import com.velnelia.paywall.core.event.PaywallWebViewRendered
import com.velnelia.paywall.core.event.PaywallsDownloadError
import com.velnelia.paywall.core.event.PaywallsDownloadSuccess
import com.velnelia.paywall.core.event.ProductSelected
import com.velnelia.paywall.core.event.PurchaseCancelled
import com.velnelia.paywall.core.event.PurchaseFailed
import com.velnelia.paywall.core.event.PurchasePending
import com.velnelia.paywall.core.event.PurchaseRestoreFailed
import com.velnelia.paywall.core.event.PurchaseRestored
import com.velnelia.paywall.core.event.PurchaseSucceeded
import com.velnelia.paywall.core.event.PurchasedPressed
import com.velnelia.paywall.core.event.UserAllocatedEvent
import com.velnelia.paywall.core.experiment.ExperimentInfo
import com.velnelia.paywall.core.identity.mapper.UserTraitsMapper
import com.velnelia.paywall.core.utils.DateTimeParser

import javax.inject.Inject

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Both constructor parameters have defaults, so the class can be built directly as well as through
 * injection. UserTraitsMapper calls are delegated to the instance made by
 * UserTraitsMapper.create() when this object is constructed. The suppression covers the many
 * one-per-event helper methods below. mapEvent stamps the logged record with the time of mapping,
 * which is separate from the event's own timestamp that goes inside heliumEvent.
 */
@Suppress("TooManyFunctions")
internal class AnalyticsMapperImpl @Inject constructor(
    private val dateTimeParser: DateTimeParser = DateTimeParser.create(),
    private val experimentInfoAnalyticsMapper: ExperimentInfoAnalyticsMapper = ExperimentInfoAnalyticsMapperImpl(),
) : AnalyticsMapper,
    UserTraitsMapper by UserTraitsMapper.create() {
    /**
     * The name of the trigger to include in analytics logs for an event, or null if this event doesn't apply to
     * a trigger.
     */
    override fun getTriggerName(event: HeliumEvent): String? =
        when (event) {
            is InitializeCalled -> null
            is InitializeStart -> null
            is PaywallSkipped -> event.triggerName
            is PaywallsDownloadError -> null
            is PaywallsDownloadSuccess -> null
            is UserAllocatedEvent -> event.trigger
            is PaywallContextEvent -> event.triggerName
        }

    /**
     * Maps an [event] & [userContext] into a [HeliumPaywallLoggedEvent].
     */
    override fun mapEvent(
        event: HeliumEvent,
        userContext: Map<String, JsonElement>?,
        identityData: IdentityAnalyticsData,
        baseAnalyticsData: BaseCoreAnalyticsData,
        experimentInfo: ExperimentInfo?,
        paywallSessionId: String?,
    ): HeliumPaywallLoggedEvent =
        HeliumPaywallLoggedEvent(
            heliumEvent = JsonObject(toJsonEvent(event)),
            fetchedConfigId = baseAnalyticsData.fetchedConfigId,
            timestamp = dateTimeParser.format(System.currentTimeMillis()),
            isHeliumEvent = true,
            contextTraits = userContext,
            experimentID = baseAnalyticsData.experimentID,
            modelID = baseAnalyticsData.modelID,
            paywallID = baseAnalyticsData.paywallID,
            paywallUUID = baseAnalyticsData.paywallUUID,
            organizationID = baseAnalyticsData.organizationID,
            heliumPersistentID = identityData.heliumPersistentID,
            userId = identityData.userId,
            hasCustomUserId = identityData.hasCustomUserId,
            heliumInitializeId = identityData.heliumInitializeId,
            heliumSessionID = identityData.heliumSessionID,
            heliumPaywallSessionId = paywallSessionId,
            appAttributionToken = identityData.appAttributionToken.toString(),
            appTransactionId = identityData.appTransactionId,
            revenueCatAppUserID = identityData.revenueCatAppUserID,
            isFallback = baseAnalyticsData.isFallback,
            experimentInfo = experimentInfo?.let { experimentInfoAnalyticsMapper.toJsonObject(it) },
            downloadStatus = baseAnalyticsData.downloadStatus.toStringValue(),
            additionalFields = baseAnalyticsData.additionalFields,
            additionalPaywallFields = baseAnalyticsData.additionalPaywallFields,
        )

    /**
     * The payload is copied into a mutable map so that "type" can be added. filterValues then
     * removes entries whose value is a Kotlin null, which makes the later !! unable to fail. There
     * are two kinds of missing value. A field built as value?.let { JsonPrimitive(it) } is null
     * when the value is absent, so its key is dropped. A field built as
     * JsonPrimitive(nullableString) becomes JsonNull, so its key stays with a JSON null. For
     * example, a PaywallOpen with no trigger name and no unavailable reason keeps "triggerName":
     * null but has no "paywallUnavailableReason" key.
     */
    private fun toJsonEvent(event: HeliumEvent): Map<String, JsonElement> =
        mapToAnalyticsPayload(event)
            .toMutableMap()
            .also {
                // "type" is written after the payload, so it would replace any payload key of the
                // same name, although no helper here produces one. For a ProductSelected event
                // this writes "type": "offerSelected".
                it["type"] = JsonPrimitive(getEventName(event))
            }.filterValues { it != null }
            .mapValues { it.value!! }

    /**
     * This when is an expression with no else branch, so it must cover every HeliumEvent type, and
     * a new event type fails to compile until it gets a name here. The names are not always the
     * class names: every Purchase* and PurchasedPressed event reports as subscription*,
     * ProductSelected reports as offerSelected and PaywallButtonPressed reports as ctaPressed.
     * Analytics consumers see these strings, so renaming a class must not change them.
     */
    override fun getEventName(event: HeliumEvent): String =
        when (event) {
            is InitializeStart -> "initializeStart"
            is InitializeCalled -> "initializeCalled"
            is PaywallWebViewRendered -> "paywallWebViewRendered"
            is ProductSelected -> "offerSelected"
            is PaywallClose -> "paywallClose"
            is PaywallDismissed -> "paywallDismissed"
            is PaywallOpen -> "paywallOpen"
            is PaywallOpenFailed -> "paywallOpenFailed"
            is PaywallsDownloadError -> "paywallsDownloadError"
            is PaywallSkipped -> "paywallSkipped"
            is PaywallsDownloadSuccess -> "paywallsDownloadSuccess"
            is PurchaseCancelled -> "subscriptionCancelled"
            is PurchaseFailed -> "subscriptionFailed"
            is PurchasePending -> "subscriptionPending"
            is PurchasedPressed -> "subscriptionPressed"
            is PurchaseRestored -> "subscriptionRestored"
            is PurchaseRestoreFailed -> "subscriptionRestoreFailed"
            is PurchaseSucceeded -> "subscriptionSucceeded"
            is PaywallButtonPressed -> "ctaPressed"
            is CustomPaywallAction -> "customPaywallAction"
            is UserAllocatedEvent -> "userAllocated"
        }

    /**
     * Values are nullable because a null here means the field is left out, and toJsonEvent removes
     * it. ProductSelected, PurchasedPressed, PurchaseCancelled, PurchaseRestored and
     * PurchasePending all share the mapProductEvent shape. PaywallClose and PurchaseRestoreFailed
     * carry only the paywall context with no product key. CustomPaywallAction adds actionName and
     * passes params through as is. UserAllocatedEvent writes its trigger field under the
     * "triggerName" key. Map.plus gives the right-hand map priority, so an extra key with the same
     * name as a context key would replace the context value.
     */
    private fun mapToAnalyticsPayload(event: HeliumEvent): Map<String, JsonElement?> =
        when (event) {
            is PaywallOpen -> mapPaywallOpenEvent(event)
            is PaywallClose ->
                mapPaywallContextEvent(
                    triggerName = event.triggerName,
                    paywallName = event.paywallName,
                    isSecondTry = event.isSecondTry,
                    timestampMS = event.timestamp,
                )
            is PaywallDismissed -> mapPaywallDismissedEvent(event)
            is PaywallOpenFailed -> mapPaywallOpenFailedEvent(event)
            is PaywallSkipped -> mapPaywallSkippedEvent(event)
            is ProductSelected ->
                mapProductEvent(
                    productId = event.productId,
                    triggerName = event.triggerName,
                    paywallName = event.paywallName,
                    isSecondTry = event.isSecondTry,
                    timestampMS = event.timestamp,
                )
            is PurchasedPressed ->
                mapProductEvent(
                    productId = event.productId,
                    triggerName = event.triggerName,
                    paywallName = event.paywallName,
                    isSecondTry = event.isSecondTry,
                    timestampMS = event.timestamp,
                )
            is PurchaseSucceeded -> mapPurchaseSucceededEvent(event)
            is PurchaseCancelled ->
                mapProductEvent(
                    productId = event.productId,
                    triggerName = event.triggerName,
                    paywallName = event.paywallName,
                    isSecondTry = event.isSecondTry,
                    timestampMS = event.timestamp,
                )
            is PurchaseFailed -> mapPurchaseFailedEvent(event)
            is PurchaseRestored ->
                mapProductEvent(
                    productId = event.productId,
                    triggerName = event.triggerName,
                    paywallName = event.paywallName,
                    isSecondTry = event.isSecondTry,
                    timestampMS = event.timestamp,
                )
            is PurchaseRestoreFailed ->
                mapPaywallContextEvent(
                    triggerName = event.triggerName,
                    paywallName = event.paywallName,
                    isSecondTry = event.isSecondTry,
                    timestampMS = event.timestamp,
                )
            is PurchasePending ->
                mapProductEvent(
                    productId = event.productId,
                    triggerName = event.triggerName,
                    paywallName = event.paywallName,
                    isSecondTry = event.isSecondTry,
                    timestampMS = event.timestamp,
                )
            is InitializeStart ->
                mapOf(
                    "timestamp" to JsonPrimitive(toIsoTimestamp(event.timestamp)),
                )
            is InitializeCalled ->
                mapOf(
                    "timestamp" to JsonPrimitive(toIsoTimestamp(event.timestamp)),
                    "heliumPersistentID" to JsonPrimitive(event.heliumPersistentID),
                    "heliumSessionID" to JsonPrimitive(event.heliumSessionID),
                    "heliumInitializeId" to JsonPrimitive(event.heliumInitializeId),
                )
            is PaywallsDownloadSuccess -> mapPaywallsDownloadSuccessEvent(event)
            is PaywallsDownloadError -> mapPaywallsDownloadErrorEvent(event)
            is PaywallWebViewRendered -> mapPaywallWebViewRenderedEvent(event)
            is PaywallButtonPressed -> mapPaywallButtonPressedEvent(event)
            is CustomPaywallAction ->
                mapPaywallContextEvent(
                    triggerName = event.triggerName,
                    paywallName = event.paywallName,
                    isSecondTry = event.isSecondTry,
                    timestampMS = event.timestamp,
                ).plus(
                    mapOf(
                        "actionName" to JsonPrimitive(event.actionName),
                        "params" to event.params,
                    ),
                )
            is UserAllocatedEvent ->
                mapOf(
                    "timestamp" to JsonPrimitive(toIsoTimestamp(event.timestamp)),
                    "triggerName" to JsonPrimitive(event.trigger),
                )
        }

    // region Timestamps
    private fun toIsoTimestamp(timestamp: Long) = dateTimeParser.format(timestamp)

    // endregion

    /**
     * Common fields for most paywall events.
     */
    private fun mapPaywallContextEvent(
        triggerName: String?,
        paywallName: String?,
        isSecondTry: Boolean,
        timestampMS: Long,
    ) = mapOf(
        "triggerName" to JsonPrimitive(triggerName),
        "paywallTemplateName" to JsonPrimitive(paywallName),
        "isSecondTry" to JsonPrimitive(isSecondTry),
        "timestamp" to JsonPrimitive(toIsoTimestamp(timestampMS)),
    )

    /**
     * Common fields for most product events.
     */
    private fun mapProductEvent(
        productId: String?,
        triggerName: String?,
        paywallName: String?,
        isSecondTry: Boolean,
        timestampMS: Long,
    ): Map<String, JsonPrimitive?> =
        mapPaywallContextEvent(triggerName, paywallName, isSecondTry, timestampMS)
            .plus(mapOf("productKey" to JsonPrimitive(productId)))

    /**
     * Adds the view type key, the load time taken and the loading budget, all in milliseconds, to
     * the common paywall context. The unavailable reason is included only when the event has one.
     */
    private fun mapPaywallOpenEvent(event: PaywallOpen): Map<String, JsonPrimitive?> =
        mapPaywallContextEvent(
            triggerName = event.triggerName,
            paywallName = event.paywallName,
            isSecondTry = event.isSecondTry,
            timestampMS = event.timestamp,
        ).plus(
            mapOf(
                "viewType" to JsonPrimitive(event.viewType.key),
                "loadTimeTakenMS" to JsonPrimitive(event.loadTimeTakenInMs),
                "loadingBudgetMS" to JsonPrimitive(event.loadingBudgetInMs),
                "paywallUnavailableReason" to
                    event.paywallUnavailableReason?.let {
                        // Wrapping the value in let means a missing reason gives a Kotlin null, so
                        // toJsonEvent drops the key instead of writing a JSON null.
                        JsonPrimitive(
                            it,
                        )
                    },
            ),
        )

    /**
     * Adds only the dismissAll flag to the common paywall context.
     */
    private fun mapPaywallDismissedEvent(event: PaywallDismissed): Map<String, JsonPrimitive?> =
        mapPaywallContextEvent(
            triggerName = event.triggerName,
            paywallName = event.paywallName,
            isSecondTry = event.isSecondTry,
            timestampMS = event.timestamp,
        ).plus(mapOf("dismissAll" to JsonPrimitive(event.dismissAll)))

    /**
     * The error goes under "errorDescription", and the timing keys match the ones
     * mapPaywallOpenEvent uses. Because the names are the same, open and failed-open records can
     * be compared on the same columns.
     */
    private fun mapPaywallOpenFailedEvent(event: PaywallOpenFailed): Map<String, JsonPrimitive?> =
        mapPaywallContextEvent(
            triggerName = event.triggerName,
            paywallName = event.paywallName,
            isSecondTry = event.isSecondTry,
            timestampMS = event.timestamp,
        ).plus(
            mapOf(
                "errorDescription" to JsonPrimitive(event.error),
                "loadTimeTakenMS" to JsonPrimitive(event.loadTimeTakenInMs),
                "loadingBudgetMS" to JsonPrimitive(event.loadingBudgetInMs),
                "paywallUnavailableReason" to
                    event.paywallUnavailableReason?.let {
                        // As in mapPaywallOpenEvent, a null reason removes the key rather than
                        // writing a JSON null.
                        JsonPrimitive(
                            it,
                        )
                    },
            ),
        )

    /**
     * A skipped paywall records only its trigger and timestamp. It has no template name or
     * isSecondTry field, unlike the context-based events.
     */
    private fun mapPaywallSkippedEvent(event: PaywallSkipped): Map<String, JsonPrimitive?> =
        mapOf(
            "triggerName" to JsonPrimitive(event.triggerName),
            "timestamp" to JsonPrimitive(toIsoTimestamp(event.timestamp)),
        )

    /**
     * The pressed button's name is reported under "ctaName", which matches the "ctaPressed" event
     * type.
     */
    private fun mapPaywallButtonPressedEvent(event: PaywallButtonPressed): Map<String, JsonPrimitive?> =
        mapPaywallContextEvent(
            triggerName = event.triggerName,
            paywallName = event.paywallName,
            isSecondTry = event.isSecondTry,
            timestampMS = event.timestamp,
        ).plus(mapOf("ctaName" to JsonPrimitive(event.buttonName)))

    /**
     * Both extra fields are optional. If the render time is null, the "webviewRenderTimeTakenMS"
     * key is left out, not sent as null.
     */
    private fun mapPaywallWebViewRenderedEvent(event: PaywallWebViewRendered): Map<String, JsonPrimitive?> =
        mapPaywallContextEvent(
            triggerName = event.triggerName,
            paywallName = event.paywallName,
            isSecondTry = event.isSecondTry,
            timestampMS = event.timestamp,
        ).plus(
            mapOf(
                "webviewRenderTimeTakenMS" to event.webviewRenderTimeTakenMS?.let { JsonPrimitive(it) },
                "paywallUnavailableReason" to event.paywallUnavailableReason?.let { JsonPrimitive(it) },
            ),
        )

    /**
     * The order id is written under two keys, "googlePlayOrderId" and
     * "canonicalJoinTransactionId". A null order id drops both keys. The purchase token is dropped
     * or kept on its own, regardless of the order id.
     */
    private fun mapPurchaseSucceededEvent(event: PurchaseSucceeded): Map<String, JsonPrimitive?> =
        mapProductEvent(
            productId = event.productId,
            triggerName = event.triggerName,
            paywallName = event.paywallName,
            isSecondTry = event.isSecondTry,
            timestampMS = event.timestamp,
        ).plus(
            mapOf(
                "googlePlayOrderId" to event.orderId?.let { JsonPrimitive(it) },
                "googlePlayPurchaseToken" to event.purchaseToken?.let { JsonPrimitive(it) },
                "canonicalJoinTransactionId" to event.orderId?.let { JsonPrimitive(it) },
            ),
        )

    /**
     * Keeps the full product fields and adds the error text under the same "errorDescription" key
     * that the other failure events use.
     */
    private fun mapPurchaseFailedEvent(event: PurchaseFailed): Map<String, JsonPrimitive?> =
        mapProductEvent(
            productId = event.productId,
            triggerName = event.triggerName,
            paywallName = event.paywallName,
            isSecondTry = event.isSecondTry,
            timestampMS = event.timestamp,
        ).plus(mapOf("errorDescription" to JsonPrimitive(event.error)))

    /**
     * This download-level event has no paywall context, only counts, timings and the
     * price-localization result. Only totalInitializeTimeMS is optional and left out when null.
     * Every other field is always present.
     */
    private fun mapPaywallsDownloadSuccessEvent(event: PaywallsDownloadSuccess): Map<String, JsonPrimitive?> =
        mapOf(
            "downloadTimeTakenMS" to JsonPrimitive(event.downloadTimeTakenMS),
            "bundleDownloadTimeMS" to JsonPrimitive(event.bundleDownloadTimeMS),
            "localizedPriceTimeMS" to JsonPrimitive(event.localizedPriceTimeMS),
            "localizedPriceSuccess" to JsonPrimitive(event.localizedPriceSuccess),
            "numBundles" to JsonPrimitive(event.numBundles),
            "numBundlesFromCache" to JsonPrimitive(event.numBundlesFromCache),
            "numAttempts" to JsonPrimitive(event.numAttempts),
            "numBundleAttempts" to JsonPrimitive(event.numBundleAttempts),
            "uncachedBundleSizeKB" to JsonPrimitive(event.uncachedBundleSizeKB),
            "totalInitializeTimeMS" to event.totalInitializeTimeMS?.let { JsonPrimitive(it) },
            "timestamp" to JsonPrimitive(toIsoTimestamp(event.timestamp)),
        )

    /**
     * Mirrors the success event but has no price-localization fields. It adds the error text,
     * whether the config itself was downloaded and how many bundles were not downloaded.
     * totalInitializeTimeMS is again left out when null.
     */
    private fun mapPaywallsDownloadErrorEvent(event: PaywallsDownloadError): Map<String, JsonPrimitive?> =
        mapOf(
            "errorDescription" to JsonPrimitive(event.error),
            "configDownloaded" to JsonPrimitive(event.configDownloaded),
            "downloadTimeTakenMS" to JsonPrimitive(event.downloadTimeTakenMS),
            "bundleDownloadTimeMS" to JsonPrimitive(event.bundleDownloadTimeMS),
            "numBundles" to JsonPrimitive(event.numBundles),
            "numBundlesNotDownloaded" to JsonPrimitive(event.numBundlesNotDownloaded),
            "numAttempts" to JsonPrimitive(event.numAttempts),
            "numBundleAttempts" to JsonPrimitive(event.numBundleAttempts),
            "totalInitializeTimeMS" to event.totalInitializeTimeMS?.let { JsonPrimitive(it) },
            "timestamp" to JsonPrimitive(toIsoTimestamp(event.timestamp)),
        )

    /**
     * Declared as a member extension, so it can be called only where this class is the dispatch
     * receiver. mapEvent uses it to fill downloadStatus. The when covers every status with no else
     * branch, so a new status fails to compile until it gets a string.
     */
    fun HeliumConfigStatus.toStringValue(): String =
        when (this) {
            HeliumConfigStatus.DownloadFailure -> "downloadFailure"
            HeliumConfigStatus.DownloadSuccess -> "downloadSuccess"
            // The reported string for Downloading is "inProgress", not the enum name.
            HeliumConfigStatus.Downloading -> "inProgress"
            // The word order differs from the enum name, so analytics receive "notDownloadedYet".
            HeliumConfigStatus.NotYetDownloaded -> "notDownloadedYet"
        }
}
