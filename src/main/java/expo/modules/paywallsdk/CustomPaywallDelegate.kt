/*
 * Lets JavaScript carry out purchases and restores for the SDK. Each suspending call stores a
 * callback in NativeModuleManager, emits an onDelegateActionEvent and stays suspended until
 * JavaScript's answer invokes that callback, which resumes the coroutine with the result. Only one
 * purchase and one restore can be pending at a time, and a new request settles the older one
 * first. SDK events go straight to the supplied handler.
 */
package expo.modules.paywallsdk

import com.android.billingclient.api.ProductDetails
import com.velnelia.paywall.core.HeliumPaywallTransactionStatus
import com.velnelia.paywall.core.event.HeliumEvent
import com.velnelia.paywall.delegate.HeliumPaywallDelegate
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Custom delegate that delegates actions to JS via NativeModuleManager
 */
class CustomPaywallDelegate(
  override val delegateType: String,
  private val eventHandler: (HeliumEvent) -> Unit,
) : HeliumPaywallDelegate {

  override fun onHeliumInitialized() {
    super.onHeliumInitialized()
  }

  override fun onHeliumEvent(event: HeliumEvent) = eventHandler.invoke(event)

  override suspend fun makePurchase(
    productDetails: ProductDetails,
    basePlanId: String?,
    offerId: String?,
  ): HeliumPaywallTransactionStatus {
    return suspendCancellableCoroutine { continuation ->
      // Cancel any previous purchase operation
      NativeModuleManager.getPurchaseContinuation()?.let { prev ->
        prev.invoke(HeliumPaywallTransactionStatus.Cancelled)
        NativeModuleManager.clearPurchase()
      }

      // Store this continuation in the manager
      NativeModuleManager.setPurchaseContinuation { status ->
        continuation.resume(status)
      }

      // Clean up if the coroutine is cancelled
      continuation.invokeOnCancellation {
        // Cancellation drops the stored purchase callback.
        NativeModuleManager.clearPurchase()
      }

      // Send event to JavaScript
      val eventData = mutableMapOf<String, Any>(
        "type" to "purchase",
        "productId" to productDetails.productId,
      )

      // Plan and offer IDs are added only when they are non-null, so the event may carry just type
      // and productId.
      basePlanId?.let { eventData["basePlanId"] = it }
      offerId?.let { eventData["offerId"] = it }

      NativeModuleManager.safeSendEvent("onDelegateActionEvent", eventData)
    }
  }

  override suspend fun restorePurchases(): Boolean {
    return suspendCancellableCoroutine { continuation ->
      // Cancel any previous restore operation
      NativeModuleManager.getRestoreContinuation()?.let { prev ->
        prev.invoke(false)
        NativeModuleManager.clearRestore()
      }

      // Store this continuation in the manager
      NativeModuleManager.setRestoreContinuation { result ->
        continuation.resume(result)
      }

      // Clean up if the coroutine is cancelled
      continuation.invokeOnCancellation {
        NativeModuleManager.clearRestore()
      }

      // Send event to JavaScript
      val eventData = mapOf(
        "type" to "restore",
      )

      NativeModuleManager.safeSendEvent("onDelegateActionEvent", eventData)
    }
  }
}
