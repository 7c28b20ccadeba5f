/*
 * Tests the Expo module by calling it the way JavaScript does. Functions go through AppContext's
 * JavaScript module, and listeners on three event names capture the native events. Each test
 * initializes through the module with the server's base URL and waits for the
 * paywallsDownloadSuccess event. presentPaywall starts the requested activity and returns the
 * page's shadow WebView. post and answer then act as the page script, sending bridge messages and
 * waiting for the reply with the matching id. tearDown destroys the app context, finishes paywall
 * activities and restores Helium's saved state.
 */
package expo.modules.paywallsdk

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.android.billingclient.api.BillingTestHooks
import com.velnelia.paywall.SavedHeliumState
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.handler.WebViewMessageHandler
import com.velnelia.paywall.core.logger.HeliumLogLevel
import com.velnelia.paywall.goOnline
import com.velnelia.paywall.ui.CacheWebView
import com.velnelia.paywall.ui.HeliumPaywallActivity
import com.velnelia.paywall.waitUntil
import com.velnelia.stubs.configapi.ConfigApiServer
import expo.modules.kotlin.AppContext
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** The Expo module driven as JavaScript drives it, against the local configuration API. */
@RunWith(RobolectricTestRunner::class)
class PaywallSdkModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val saved = SavedHeliumState()
  /**
   * The server starts when the test instance is made, before setUp, and tearDown passes it to
   * saved.restore.
   */
  private val server = ConfigApiServer().start()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val appContext = AppContext(activity)
  private lateinit var js: AppContext.JavaScriptModule
  /**
   * Pairs each sent event name with its payload, in arrival order.
   */
  private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()

  private fun sent(name: String) = events.filter { it.first == name }.map { it.second }
  /**
   * Helium events all arrive under one name and are told apart by their type field.
   */
  private fun heliumEvents(type: String) = sent("onHeliumPaywallEvent").filter { it["type"] == type }

  @Before
  fun setUp() {
    goOnline()
    // The module must be registered before requireNativeModule can find it by the name PaywallSdk.
    appContext.registerModule(PaywallSdkModule())
    js = appContext.requireNativeModule("PaywallSdk")
    // Listeners are added before any call, so no event sent by initialize is missed.
    listOf("onHeliumPaywallEvent", "onDelegateActionEvent", "onHeliumLogEvent").forEach { name ->
      js.addListener(name) { events += name to it }
    }
  }

  @After
  fun tearDown() {
    appContext.destroy()
    HeliumPaywallActivity.finishAll()
    saved.restore(server)
  }

  private fun initialize(jsHandlesPurchases: Boolean) {
    // javascriptHandlesPurchases decides whether purchases go to JavaScript as delegate action
    // events or to Play Billing.
    js.call("initialize", "test-api-key", mapOf("customApiEndpoint" to server.baseUrl, "javascriptHandlesPurchases" to jsHandlesPurchases))
    waitUntil { heliumEvents("paywallsDownloadSuccess").isNotEmpty() }
  }

  @Test
  fun initializeDownloadsTheConfigurationAndSendsLogsAtOrAboveTheLevelAndEventDictionaries() {
    // With WARN, the sent logs must carry level 1 or 2 only, which the last assertion checks.
    Helium.config.logLevel = HeliumLogLevel.WARN
    initialize(jsHandlesPurchases = false)
    // The launch request carries the api key as a JSON string, so its quotes are trimmed before
    // comparing.
    assertEquals("test-api-key", server.onLaunchRequests.single()["apiKey"]?.toString()?.trim('"'))
    assertTrue(heliumEvents("paywallsDownloadSuccess").single()["timestamp"] is Long)

    // A second initialize is not carried out again, and it is logged at level 2 as already
    // initialized.
    js.call("initialize", "test-api-key", emptyMap<String, Any?>())
    val logs = sent("onHeliumLogEvent")
    assertTrue(logs.toString(), logs.any { it["level"] == 2 && "[Helium] Helium already initialized" in it["message"].toString() })
    assertTrue(logs.toString(), logs.all { it["level"] == 1 || it["level"] == 2 })
  }

  @Test
  fun javascriptSettlesPurchasesAndRestoresAndANewRequestCancelsThePendingOne() {
    initialize(jsHandlesPurchases = true)
    val page = presentPaywall("onboarding")

    post(page, "subscribe", """{"product":"premium_monthly:monthly-base"}""", "first")
    // Waits until JavaScript has the first request, so the second one finds it pending.
    waitUntil { sent("onDelegateActionEvent").size == 1 }
    post(page, "subscribe", """{"product":"premium_monthly:monthly-base"}""", "second")
    // The second request cancels the pending first one, whose answer reports cancelled.
    assertTrue(answer(page, "first").contains("cancelled"))
    waitUntil { sent("onDelegateActionEvent").size == 2 }
    val request = sent("onDelegateActionEvent").last()
    // The product string is split at the colon into productId and basePlanId.
    assertEquals(listOf("purchase", "premium_monthly", "monthly-base"), listOf("type", "productId", "basePlanId").map { request[it] })
    // JavaScript's result settles the pending second request as purchased.
    js.call("handlePurchaseResult", "purchased")
    assertTrue(answer(page, "second").contains("purchased"))
    waitUntil { heliumEvents("purchaseSucceeded").isNotEmpty() }

    post(page, "restore-purchases", "{}", "restore")
    // A restore reaches JavaScript as an event carrying only its type.
    waitUntil { sent("onDelegateActionEvent").last() == mapOf("type" to "restore") }
    // Passing true reports the restore as successful.
    js.call("handleRestoreResult", true)
    assertTrue(answer(page, "restore").contains("success"))
  }

  @Test
  fun withTheDefaultDelegateAPurchaseGoesToPlayBillingAndIsCancelledWhileUnpaid() {
    initialize(jsHandlesPurchases = false)
    val page = presentPaywall("onboarding")
    post(page, "subscribe", """{"product":"premium_monthly:monthly-base"}""", "buy")
    assertTrue(answer(page, "buy").contains("cancelled"))
    waitUntil { heliumEvents("purchaseCancelled").isNotEmpty() }
    // With the default delegate the unpaid Play Billing hooks cancel the flow, and JavaScript gets
    // no delegate action event.
    assertTrue(sent("onDelegateActionEvent").isEmpty())
  }

  @Test
  fun hasEntitlementForPaywallAnswersWithTheSdksAnswer() {
    initialize(jsHandlesPurchases = false)
    BillingTestHooks.own("premium_monthly")
    // The call returns a future that completes with a map, not a bare boolean.
    val promise = js.call("hasEntitlementForPaywall", "onboarding") as CompletableFuture<*>
    waitUntil { promise.isDone }
    assertEquals(mapOf("hasEntitlement" to true), promise.get())
  }

  /** JavaScript presents the paywall; the system starts the activity it asked for. */
  private fun presentPaywall(trigger: String): ShadowWebView {
    js.call("presentPaywall", trigger)
    val intent = shadowOf(app).nextStartedActivity
    // This controller is not tracked, so finishAll in tearDown is what closes the activity.
    val paywall = Robolectric.buildActivity(HeliumPaywallActivity::class.java, intent).setup().get()
    // Waits until the paywall's CacheWebView exists and has its page loaded.
    waitUntil { webView(paywall.window.decorView)?.let { shadowOf(it).lastLoadDataWithBaseURL } != null }
    return shadowOf(webView(paywall.window.decorView)!!)
  }

  /**
   * Depth-first search in which the first CacheWebView found wins.
   */
  private fun webView(view: View): CacheWebView? = when (view) {
    is CacheWebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webView(view.getChildAt(it)) }
    else -> null
  }

  /** What the page script does: posts a message through the "Android" bridge. */
  private fun post(page: ShadowWebView, type: String, data: String, id: String) {
    (page.getJavascriptInterface(WebViewMessageHandler.BRIDGE_NAME) as WebViewMessageHandler)
      .postMessage("""{"type":"$type","messageId":"$id","data":$data}""")
  }

  private fun answer(page: ShadowWebView, id: String): String {
    // Only the latest evaluated script is kept, so this returns the answer for the id only while
    // no later answer has replaced it.
    waitUntil { page.lastEvaluatedJavascript?.contains("'$id'") == true }
    return page.lastEvaluatedJavascript
  }
}
