/*
 * The Expo module that JavaScript calls. While it exists it is NativeModuleManager's current
 * module, so BridgingLogger and CustomPaywallDelegate reach JavaScript through it. initialize sets
 * the bridging logger and the delegate chosen by the app's options, then initializes the SDK; the
 * other functions pass through to the SDK or settle the pending delegate call.
 */
package expo.modules.paywallsdk

import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.HeliumPaywallTransactionStatus
import com.velnelia.paywall.core.event.HeliumEvent
import com.velnelia.paywall.core.event.HeliumEventDictionaryMapper
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PaywallSdkModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PaywallSdk")

    Events("onHeliumPaywallEvent", "onDelegateActionEvent", "onHeliumLogEvent")

    OnCreate {
      NativeModuleManager.setCurrentModule(this@PaywallSdkModule)
    }

    OnDestroy {
      NativeModuleManager.setCurrentModule(null)
    }

    // options: javascriptHandlesPurchases (Boolean), customApiEndpoint (String)
    Function("initialize") { apiKey: String, options: Map<String, Any?>? ->
      val activity = checkNotNull(appContext.currentActivity) { "No current activity" }
      val sendHeliumEvent: (HeliumEvent) -> Unit = { event ->
        NativeModuleManager.safeSendEvent(
          "onHeliumPaywallEvent",
          HeliumEventDictionaryMapper.toDictionary(event),
        )
      }

      // The new logger keeps the level already set.
      Helium.config.logger = BridgingLogger().apply { logLevel = Helium.config.logger.logLevel }
      (options?.get("customApiEndpoint") as String?)?.let { Helium.config.customApiEndpoint = it }
      Helium.config.heliumPaywallDelegate = if (options?.get("javascriptHandlesPurchases") == true) {
        CustomPaywallDelegate("h_custom", sendHeliumEvent)
      } else {
        DefaultPaywallDelegate(activity, sendHeliumEvent)
      }

      Helium.initialize(activity, apiKey)
    }

    Function("presentPaywall") { trigger: String ->
      Helium.presentPaywall(trigger)
    }

    Function("hidePaywall") { ->
      Helium.hidePaywall()
    }

    // status: "purchased", "cancelled", "pending", anything else fails
    Function("handlePurchaseResult") { status: String ->
      val result = when (status) {
        "purchased" -> HeliumPaywallTransactionStatus.Purchased
        "cancelled" -> HeliumPaywallTransactionStatus.Cancelled
        "pending" -> HeliumPaywallTransactionStatus.Pending
        else -> HeliumPaywallTransactionStatus.Failed(Exception("Purchase $status"))
      }
      NativeModuleManager.getPurchaseContinuation()?.let {
        NativeModuleManager.clearPurchase()
        it(result)
      }
    }

    Function("handleRestoreResult") { success: Boolean ->
      NativeModuleManager.getRestoreContinuation()?.let {
        NativeModuleManager.clearRestore()
        it(success)
      }
    }

    AsyncFunction("hasEntitlementForPaywall") Coroutine { trigger: String ->
      HasEntitlementResult().apply {
        hasEntitlement = Helium.entitlements.hasEntitlementForPaywall(trigger)
      }
    }
  }
}
