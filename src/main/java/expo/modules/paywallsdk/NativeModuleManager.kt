/*
 * Holds the module JavaScript is talking to, set when the module is created and cleared when it is
 * destroyed, and the single pending purchase and restore callback that JavaScript's answer to an
 * onDelegateActionEvent settles. Events sent while no module is current are dropped.
 */
package expo.modules.paywallsdk

import com.velnelia.paywall.core.HeliumPaywallTransactionStatus

object NativeModuleManager {
  @Volatile
  private var currentModule: PaywallSdkModule? = null

  @Volatile
  private var purchaseContinuation: ((HeliumPaywallTransactionStatus) -> Unit)? = null

  @Volatile
  private var restoreContinuation: ((Boolean) -> Unit)? = null

  fun getCurrentModule(): PaywallSdkModule? = currentModule

  fun setCurrentModule(module: PaywallSdkModule?) {
    currentModule = module
  }

  fun safeSendEvent(eventName: String, body: Map<String, Any?>) {
    currentModule?.sendEvent(eventName, body)
  }

  fun getPurchaseContinuation() = purchaseContinuation

  fun setPurchaseContinuation(continuation: (HeliumPaywallTransactionStatus) -> Unit) {
    purchaseContinuation = continuation
  }

  fun clearPurchase() {
    purchaseContinuation = null
  }

  fun getRestoreContinuation() = restoreContinuation

  fun setRestoreContinuation(continuation: (Boolean) -> Unit) {
    restoreContinuation = continuation
  }

  fun clearRestore() {
    restoreContinuation = null
  }
}
