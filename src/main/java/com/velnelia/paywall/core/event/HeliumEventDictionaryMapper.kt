/*
 * Flattens HeliumEvent instances into string-keyed maps. toDictionary first tags every event with
 * its timestamp and a type string from getEventName, then adds fields chosen by the event's
 * concrete class. Paywall-context events pass through a private layer that prepends the trigger
 * and paywall fields, and product events pass through a further layer that adds productId.
 * JsonObject values are converted into plain Kotlin content, so callers get nested maps rather
 * than kotlinx JSON elements.
 */
package com.velnelia.paywall.core.event

import com.segment.analytics.kotlin.core.utilities.toContent
import com.velnelia.paywall.core.experiment.ExperimentInfo

internal object HeliumEventDictionaryMapper {
    /**
     * The type string is the literal written here, not derived from the class name, so
     * PurchasedPressed yields "purchasePressed". The when has no else branch, so a new HeliumEvent
     * subclass must get a branch here for the when to stay exhaustive.
     */
    fun getEventName(event: HeliumEvent): String {
        return when (event) {
            is InitializeCalled -> "initializeCalled"
            is InitializeStart -> "initializeStart"
            is PaywallWebViewRendered -> "paywallWebViewRendered"
            is ProductSelected -> "productSelected"
            is PaywallClose -> "paywallClose"
            is PaywallDismissed -> "paywallDismissed"
            is PaywallOpen -> "paywallOpen"
            is PaywallOpenFailed -> "paywallOpenFailed"
            is PaywallsDownloadError -> "paywallsDownloadError"
            is PaywallSkipped -> "paywallSkipped"
            is PaywallsDownloadSuccess -> "paywallsDownloadSuccess"
            is PurchaseCancelled -> "purchaseCancelled"
            is PurchaseFailed -> "purchaseFailed"
            is PurchasePending -> "purchasePending"
            is PurchasedPressed -> "purchasePressed"
            is PurchaseRestored -> "purchaseRestored"
            is PurchaseRestoreFailed -> "purchaseRestoreFailed"
            is PurchaseSucceeded -> "purchaseSucceeded"
            is PaywallButtonPressed -> "paywallButtonPressed"
            is CustomPaywallAction -> "customPaywallAction"
            is UserAllocatedEvent -> "userAllocated"
        }
    }

    /**
     * Builds a fresh map on every call. Keys whose value is null are kept, so consumers see the
     * key with a null value rather than a missing key.
     */
    fun toDictionary(event: HeliumEvent): Map<String, Any?> {
        // The event map is added to this one with +, so any key repeated in the event map
        // overwrites these entries. This happens with "timestamp" for paywall-context events,
        // which repeat the same value.
        val baseDict = mapOf(
            "timestamp" to event.timestamp,
            "type" to getEventName(event)
        )

        // Branches are tested from top to bottom, so the classes listed explicitly take their own
        // branch before the broad PaywallContextEvent check. InitializeStart adds nothing beyond
        // timestamp and type.
        val eventDict = when (event) {
            is InitializeStart -> mapOf<String, Any?>()
            is InitializeCalled -> mapOf(
                "heliumPersistentID" to event.heliumPersistentID,
                "heliumSessionID" to event.heliumSessionID,
                "heliumInitializeId" to event.heliumInitializeId,
            )
            is PaywallSkipped -> mapOf(
                "triggerName" to event.triggerName
            )
            is PaywallsDownloadError -> mapOf(
                "error" to event.error,
                "configDownloaded" to event.configDownloaded,
                "downloadTimeTakenMS" to event.downloadTimeTakenMS,
                "bundleDownloadTimeMS" to event.bundleDownloadTimeMS,
                "numBundles" to event.numBundles,
                "numBundlesNotDownloaded" to event.numBundlesNotDownloaded,
                "numAttempts" to event.numAttempts,
                "numBundleAttempts" to event.numBundleAttempts,
                "totalInitializeTimeMS" to event.totalInitializeTimeMS,
            )
            is PaywallsDownloadSuccess -> mapOf(
                "downloadTimeTakenMS" to event.downloadTimeTakenMS,
                "bundleDownloadTimeMS" to event.bundleDownloadTimeMS,
                "localizedPriceTimeMS" to event.localizedPriceTimeMS,
                "localizedPriceSuccess" to event.localizedPriceSuccess,
                "numBundles" to event.numBundles,
                "numBundlesFromCache" to event.numBundlesFromCache,
                "numAttempts" to event.numAttempts,
                "numBundleAttempts" to event.numBundleAttempts,
                "uncachedBundleSizeKB" to event.uncachedBundleSizeKB,
                "totalInitializeTimeMS" to event.totalInitializeTimeMS,
            )
            is PaywallContextEvent -> event.toDictionary()
            is UserAllocatedEvent -> mapOf(
                "trigger" to event.trigger,
                "experimentInfo" to experimentInfoDictionary(event.experimentInfo),
            )
        }

        // Right-hand entries win on duplicate keys. For example, a PaywallSkipped yields
        // timestamp, type and triggerName.
        return baseDict + eventDict
    }

    /**
     * Optional nested parts such as metadata, audience data, variant and hash details stay null
     * when absent instead of becoming empty maps. JsonObject values go through toContent.
     * allTriggers is emitted under the key "triggers".
     */
    fun experimentInfoDictionary(experimentInfo: ExperimentInfo): Map<String, Any?> = mapOf(
        "trigger" to experimentInfo.trigger,
        "enrolledTrigger" to experimentInfo.enrolledTrigger,
        "triggers" to experimentInfo.allTriggers,
        "enrolledAt" to experimentInfo.enrolledAt,
        "isEnrolled" to experimentInfo.isEnrolled,
        "experimentName" to experimentInfo.experimentName,
        "experimentId" to experimentInfo.experimentId,
        "experimentType" to experimentInfo.experimentType,
        "experimentVersionId" to experimentInfo.experimentVersionId,
        "experimentMetadata" to experimentInfo.experimentMetadata?.let { it.toContent() },
        "startDate" to experimentInfo.startDate,
        "endDate" to experimentInfo.endDate,
        "audienceId" to experimentInfo.audienceId,
        "audienceData" to experimentInfo.audienceData?.let { it.toContent() },
        "chosenVariantDetails" to experimentInfo.chosenVariantDetails?.let { variant ->
            mapOf(
                "allocationName" to variant.allocationName,
                "allocationId" to variant.allocationId,
                "allocationIndex" to variant.allocationIndex,
                "allocationMetadata" to variant.allocationMetadata?.let { it.toContent() },
            )
        },
        "hashDetails" to experimentInfo.hashDetails?.let { hash ->
            mapOf(
                "hashedUserIdBucket1To100" to hash.hashedUserIdBucket1To100,
                "hashedUserId" to hash.hashedUserId,
                "hashMethod" to hash.hashMethod,
            )
        },
    )

    /**
     * Merges the shared context fields with the subtype's own fields. A PurchaseFailed ends up
     * with timestamp, triggerName, paywallName, isSecondTry, productId and error, plus type added
     * by the caller.
     */
    private fun PaywallContextEvent.toDictionary(): Map<String, Any?> {
        val baseEventDict = baseDictionary(this)
        // PaywallOpen writes viewType.key, not the viewType object itself. PaywallClose and
        // PurchaseRestoreFailed add nothing beyond the base fields.
        val detailDict = when (this) {
            is PaywallClose -> mapOf<String, Any?>()
            is PaywallDismissed -> mapOf("dismissAll" to dismissAll)
            is PaywallOpen -> mapOf(
                "viewType" to viewType.key,
                "loadTimeTakenInMs" to loadTimeTakenInMs,
                "loadingBudgetInMs" to loadingBudgetInMs,
                "paywallUnavailableReason" to paywallUnavailableReason,
            )
            is PaywallOpenFailed -> mapOf(
                "error" to error,
                "loadTimeTakenInMs" to loadTimeTakenInMs,
                "loadingBudgetInMs" to loadingBudgetInMs,
                "paywallUnavailableReason" to paywallUnavailableReason,
            )
            is PaywallWebViewRendered -> mapOf(
                "webviewRenderTimeTakenMS" to webviewRenderTimeTakenMS,
                "paywallUnavailableReason" to paywallUnavailableReason,
            )
            is PaywallButtonPressed -> mapOf("buttonName" to buttonName)
            is CustomPaywallAction -> mapOf(
                "actionName" to actionName,
                "params" to params.toContent(),
            )
            is PurchaseRestoreFailed -> mapOf<String, Any?>()
            is ProductEvent -> toDictionary()
        }
        return baseEventDict + detailDict
    }

    /**
     * Reached only through the PaywallContextEvent layer, which merges the context fields outside
     * this method. This layer adds productId, plus error for PurchaseFailed, or purchaseToken and
     * orderId for PurchaseSucceeded.
     */
    private fun ProductEvent.toDictionary(): Map<String, Any?> {
        val baseProductDict = baseDictionary(this)
        val specificProductDict = when (this) {
            is ProductSelected -> mapOf<String, Any?>()
            is PurchaseCancelled -> mapOf<String, Any?>()
            is PurchaseFailed -> mapOf("error" to error)
            is PurchasePending -> mapOf<String, Any?>()
            is PurchaseRestored -> mapOf<String, Any?>()
            is PurchaseSucceeded -> mapOf(
                "purchaseToken" to purchaseToken,
                "orderId" to orderId,
            )
            is PurchasedPressed -> mapOf<String, Any?>()
        }
        return baseProductDict + specificProductDict
    }

    /**
     * Also callable from outside the object. It repeats timestamp, which toDictionary already sets
     * with the same value.
     */
    fun baseDictionary(event: PaywallContextEvent): Map<String, Any?> {
        return mapOf(
            "timestamp" to event.timestamp,
            "triggerName" to event.triggerName,
            "paywallName" to event.paywallName,
            "isSecondTry" to event.isSecondTry,
        )
    }

    /**
     * This overload is chosen when the argument's static type is ProductEvent, as in
     * ProductEvent.toDictionary. It holds only productId, so the paywall fields must come from the
     * PaywallContextEvent overload.
     */
    fun baseDictionary(event: ProductEvent): Map<String, Any?> {
        return mapOf("productId" to event.productId)
    }
}
