/*
 * Uses the SDK's Play Store purchase handling and only routes each Helium event to the supplied
 * handler.
 */
package expo.modules.paywallsdk

import android.app.Activity
import com.velnelia.paywall.core.event.HeliumEvent
import com.velnelia.paywall.delegate.PlayStorePaywallDelegate

/**
 * Default implementation using Play Store
 */
class DefaultPaywallDelegate(
  activity: Activity,
  private val eventHandler: (HeliumEvent) -> Unit,
) : PlayStorePaywallDelegate(activity) {

  override fun onHeliumEvent(event: HeliumEvent) = eventHandler.invoke(event)
}
