/*
 * Robolectric tests that run Helium.initialize against a local config API stub. They check the
 * download status sequence, the download success and error events, trigger and paywall lookups,
 * and canShowPaywallFor results, both online and offline, with and without fallbacks. Every test
 * goes through initialize. It registers an event listener, collects downloadStatus on an
 * unconfined scope, and blocks until a terminal status and a new download event have both arrived.
 * tearDown hands the saved state and the server to restore and clears the fallback settings that
 * tests write into the shared Helium._config.
 */
package com.velnelia.paywall.core.domain

import android.os.Looper
import com.velnelia.paywall.SavedHeliumState
import com.velnelia.paywall.core.CanShowPaywallResult
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.HeliumConfigStatus
import com.velnelia.paywall.core.HeliumConfigStatus.DownloadFailure
import com.velnelia.paywall.core.HeliumConfigStatus.DownloadSuccess
import com.velnelia.paywall.core.HeliumConfigStatus.Downloading
import com.velnelia.paywall.core.HeliumEnvironment
import com.velnelia.paywall.core.PaywallInfo
import com.velnelia.paywall.core.event.HeliumEvent
import com.velnelia.paywall.core.event.PaywallUnavailableReason
import com.velnelia.paywall.core.event.PaywallsDownloadError
import com.velnelia.paywall.core.event.PaywallsDownloadSuccess
import com.velnelia.paywall.goOnline
import com.velnelia.paywall.waitUntil
import com.velnelia.stubs.configapi.ConfigApiServer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConfigurationDownloadTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Built with the test instance, before any test changes Helium, and passed to restore together
     * with the server after each test.
     */
    private val saved = SavedHeliumState()
    /**
     * Started when the test instance is built. Some tests stop it at once and keep its URL, so the
     * SDK gets an endpoint where nothing listens.
     */
    private val server = ConfigApiServer().start()
    /**
     * Written by the event listener and the status collector while the test thread reads them.
     * Copy-on-write lists let the test iterate while adds happen.
     */
    private val events = CopyOnWriteArrayList<HeliumEvent>()
    private val statuses = CopyOnWriteArrayList<HeliumConfigStatus>()

    @After
    fun tearDown() {
        saved.restore(server)
        Helium._config.customFallbacksFileName = null
        Helium._config.fallbacksJsonOverride = null
    }

    /**
     * Polls until the condition holds, then idles the main looper so that any work it has queued
     * runs before the assertions.
     */
    private fun waitFor(condition: () -> Boolean) {
        waitUntil(condition = condition)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun initialize(apiKey: String = "test-api-key", endpoint: String = server.baseUrl) {
        // Statuses are cleared so a repeated initialize sees only its own statuses. Events are not
        // cleared, so the current download-event count is taken and the wait below requires it to
        // grow.
        statuses.clear()
        val reported = downloadEvents()
        Helium._config.customApiEndpoint = endpoint
        Helium.shared.addHeliumEventListener { events.add(it) }
        Helium.initialize(context, apiKey, HeliumEnvironment.SANDBOX)
        // An Unconfined launch starts collecting on the calling thread right away, so the status
        // already current is captured before initialize's work is awaited.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        scope.launch { Helium.shared.downloadStatus.collect { statuses.add(it) } }
        // On a hard failure the status is emitted before the error event, so both are awaited.
        waitFor { statuses.any { it == DownloadSuccess || it == DownloadFailure } && downloadEvents() > reported }
        // Cancelling stops the collector, so statuses no longer change while the test asserts on
        // them.
        scope.cancel()
    }

    private fun downloadEvents() = events.count { it is PaywallsDownloadSuccess || it is PaywallsDownloadError }

    private fun canShow(trigger: String) = Helium.shared.canShowPaywallFor(trigger)

    @Test
    fun knownKeyDownloadsTriggersAndBundles() {
        goOnline()
        initialize()

        // NotYetDownloaded is filtered out so the assertion holds whether or not the collector
        // caught it before the download began.
        assertEquals(listOf(Downloading, DownloadSuccess), statuses.filter { it != HeliumConfigStatus.NotYetDownloaded })
        val success = events.filterIsInstance<PaywallsDownloadSuccess>().single()
        // The values are read in this order: 4 bundles, 0 from cache and 1 attempt, for the stub's
        // four triggers.
        assertEquals(listOf(4, 0, 1), listOf(success.numBundles, success.numBundlesFromCache, success.numAttempts))
        assertEquals(setOf("onboarding", "upgrade", "no_products", "hidden"), Helium.shared.fetchedTriggerKeys?.toSet())
        assertEquals(PaywallInfo("onboarding_v1", true), Helium.shared.getPaywallInfo("onboarding"))
        assertEquals(PaywallInfo("hidden_v1", false), Helium.shared.getPaywallInfo("hidden"))
        // The middle value is false when the remote config serves, true when a fallback serves,
        // and null when nothing can show.
        assertEquals(CanShowPaywallResult(true, false, null), canShow("onboarding"))
        assertEquals(CanShowPaywallResult(false, null, PaywallUnavailableReason.TRIGGER_HAS_NO_PAYWALL), canShow("missing"))
        assertEquals(CanShowPaywallResult(false, null, PaywallUnavailableReason.NO_PRODUCTS_ANDROID), canShow("no_products"))
    }

    @Test
    fun unknownKeyFailsAndLogsTheInvalidKey() {
        goOnline()
        initialize(apiKey = "wrong-key")

        assertEquals(DownloadFailure, statuses.last())
        assertEquals(false, events.filterIsInstance<PaywallsDownloadError>().single().configDownloaded)
        assertTrue(ShadowLog.getLogsForTag("[Helium]").any { it.msg.startsWith("Invalid API key") })
        assertEquals(null, Helium.shared.fetchedTriggerKeys)
    }

    @Test
    fun fallbacksFileServesWhenTheServerIsUnreachable() {
        goOnline()
        // The URL is taken before the server stops, so initialize points at a port where nothing
        // answers.
        val unreachable = server.baseUrl.also { server.stop() }
        Helium._config.customFallbacksFileName = "helium-fallbacks.json"
        initialize(endpoint = unreachable)

        assertEquals(DownloadFailure, statuses.last())
        assertTrue(events.any { it is PaywallsDownloadError })
        assertEquals(CanShowPaywallResult(true, true, null), canShow("onboarding"))
    }

    @Test
    fun fallbacksFileServesWhenOffline() {
        Helium._config.customFallbacksFileName = "helium-fallbacks.json"
        // goOnline is not called here, and the assertion below shows that no launch request
        // reached the server.
        initialize()

        assertEquals(emptyList<Any>(), server.onLaunchRequests)
        assertEquals(DownloadFailure, statuses.last())
        assertEquals(CanShowPaywallResult(true, true, null), canShow("onboarding"))
    }

    @Test
    fun failureIsReportedWithoutFallbacks() {
        goOnline()
        initialize(endpoint = server.baseUrl.also { server.stop() })

        assertEquals(DownloadFailure, statuses.last())
        assertTrue(events.any { it is PaywallsDownloadError })
        assertEquals(CanShowPaywallResult(false, null, PaywallUnavailableReason.PAYWALLS_DOWNLOAD_FAILED), canShow("onboarding"))
    }

    @Test
    fun secondInitializeSendsHeldBundlesAndDoesNotDownloadThemAgain() {
        goOnline()
        initialize()
        val firstDownloads = server.bundleRequests
        // After the reset, the bundles downloaded by the first initialize are still held, and the
        // second launch request reports them.
        Helium.resetHelium()
        initialize()

        // Index 1 is the second launch request. Its existingBundleIds lists the held bundle ids.
        val held = server.onLaunchRequests[1].getValue("existingBundleIds").jsonArray.map { it.jsonPrimitive.content }
        // Bundle ids are cut out of the request paths. For example, a path holding bundle_abc.html
        // gives abc.
        assertEquals(firstDownloads.map { it.substringAfter("bundle_").substringBefore(".html") }.toSet(), held.toSet())
        // An unchanged list of bundle requests means the second initialize fetched nothing new.
        assertEquals(firstDownloads, server.bundleRequests)
        val second = events.filterIsInstance<PaywallsDownloadSuccess>().last()
        assertEquals(second.numBundles, second.numBundlesFromCache)
        assertEquals(CanShowPaywallResult(true, false, null), canShow("onboarding"))
    }

    /** Remote entity first, then the fallbacks' own entity, then the fallbacks' default trigger. */
    @Test
    fun canShowFollowsTheTierOrder() {
        goOnline()
        // A fallback launch response with inline HTML. Its no_products entity and its
        // hlm_android_default_flbk trigger serve the two lower tiers.
        Helium._config.fallbacksJsonOverride = launchResponseJson(
            mapOf("onboarding" to "fb-onboarding", "no_products" to "fb-local", "hlm_android_default_flbk" to "fb-default"),
            inline = true
        )
        initialize()
        // initialize waits only for the download outcome, so this waits further, until no_products
        // reports it can show.
        waitFor { canShow("no_products").canShow }

        assertEquals(CanShowPaywallResult(true, false, null), canShow("onboarding"))
        // The remote no_products entity has no usable Android products, so the fallbacks' own
        // entity serves, while the reason stays NO_PRODUCTS_ANDROID.
        assertEquals(CanShowPaywallResult(true, true, PaywallUnavailableReason.NO_PRODUCTS_ANDROID), canShow("no_products"))
        // The trigger missing exists in neither config, so the fallbacks' default trigger serves
        // it.
        assertEquals(CanShowPaywallResult(true, true, PaywallUnavailableReason.TRIGGER_HAS_NO_PAYWALL), canShow("missing"))
    }
}
