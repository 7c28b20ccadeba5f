/*
 * Unit tests for HeliumConfigurationRepositoryImpl built on object stubs. The remote source
 * returns a three-trigger launch response and records each bundle URL it is asked for, throwing
 * for URLs that contain a chosen id. The local source returns optional fallbacks, and the network
 * always reports available. The input holds the bundle id held, so the tests can check which
 * bundles are reused or fetched, how the metrics count them, and how one failed bundle switches
 * the result to the fallbacks, or to a failure when there are none. launchResponseJson also builds
 * the fallback JSON used by ConfigurationDownloadTest.
 */
package com.velnelia.paywall.core.domain

import com.velnelia.paywall.core.HeliumConfigurationUserState
import com.velnelia.paywall.core.ProductsLoadingResult
import com.velnelia.paywall.core.domain.datasource.BundleLocalDataSource
import com.velnelia.paywall.core.domain.datasource.BundleRemoteDataSource
import com.velnelia.paywall.core.domain.input.RemoteConfigInput
import com.velnelia.paywall.core.identity.mapper.CodableUserContextMapper
import com.velnelia.paywall.core.identity.model.CodableUserContext
import com.velnelia.paywall.core.logger.HeliumLogger
import com.velnelia.paywall.core.service.dto.InitializeSDKApiResponse
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A launch response whose triggers each offer premium_monthly and point at bundle_<id>.html; [inline] adds the HTML. */
internal fun launchResponseJson(triggerToBundleId: Map<String, String>, inline: Boolean): String {
    // The entry index becomes paywallID and the stack id. For example, a to held at index 0 gives
    // paywallID 0, uuid-a, stack s0 and the URL bundle_held.html.
    val triggers = triggerToBundleId.entries.mapIndexed { index, (trigger, bundleId) ->
        """"$trigger":{"paywallID":$index,"paywallTemplateName":"${trigger}_tpl","paywallUUID":"uuid-$trigger",
        "productsOffered":[],"productsOfferedAndroid":["premium_monthly"],"resolvedConfig":{"baseStack":{"id":"s$index",
        "name":"n","type":"webview","componentProps":{"bundleId":"$bundleId",
        "bundleURL":"https://bundles.invalid/bundle_$bundleId.html"}}}}"""
    }.joinToString(",")
    // Each bundle id maps to the HTML <html>id</html>. This is only added to the JSON when inline
    // is true.
    val bundles = triggerToBundleId.values.joinToString(",") { "\"$it\":\"<html>$it</html>\"" }
    // With inline, a bundles object follows triggerToPaywalls. Otherwise the response carries only
    // URLs.
    return """{"organizationID":"org","segmentBrowserWriteKey":"key","segmentAnalyticsEndpoint":"analytics.invalid",
        "fetchedConfigID":"cfg","triggerToPaywalls":{$triggers}${if (inline) ",\"bundles\":{$bundles}" else ""}}"""
}

@RunWith(RobolectricTestRunner::class)
class HeliumConfigurationRepositoryTest {

    /**
     * held matches the existing id in the input and is expected to be reused. fresh downloads, and
     * broken is the id tests make fail.
     */
    private val serverBundles = mapOf("a" to "held", "b" to "fresh", "c" to "broken")
    private val downloaded = CopyOnWriteArrayList<String>()

    private fun response(bundles: Map<String, String>, inline: Boolean) =
        Json.decodeFromString(InitializeSDKApiResponse.serializer(), launchResponseJson(bundles, inline))

    private fun fetch(failing: String?, fallbacks: InitializeSDKApiResponse?): ConfigurationEntityResult {
        val remote = object : BundleRemoteDataSource {
            override suspend fun fetch(
                apiKey: String, userId: String, userContext: Map<String, JsonElement>, existingBundleIds: List<String>
            ) = response(serverBundles, inline = false)

            override suspend fun fetchBundle(bundleUrl: String): String {
                downloaded.add(bundleUrl)
                // The match is a substring test, so failing = broken throws only for
                // bundle_broken.html.
                if (failing != null && bundleUrl.contains(failing)) throw IOException("gone")
                return "<html>downloaded</html>"
            }
        }
        val repository = HeliumConfigurationRepositoryImpl(
            remoteDataSource = remote,
            localDataSource = object : BundleLocalDataSource {
                override fun getFallbackBundle() = fallbacks
            },
            networkManager = object : NetworkConnectionManager {
                override suspend fun isNetworkAvailable() = true
            },
            logger = HeliumLogger.stdout,
            userContextMapper = object : CodableUserContextMapper {
                override fun buildRequestPayload(userContext: CodableUserContext) = emptyMap<String, JsonElement>()
                override fun toAnalyticsParams(userContext: CodableUserContext) = emptyMap<String, JsonElement>()
            }
        )
        val userContext = CodableUserContext.create(
            RuntimeEnvironment.getApplication(), null, HeliumConfigurationUserState.default
        )
        // held is sent as an already held bundle id, so it is expected back as Cached rather than
        // downloaded.
        val input = RemoteConfigInput("key", "user", userContext, listOf("held"), JsonObject(emptyMap()))
        return runBlocking {
            // The products callback returns an empty ProductsLoadingResult for every request.
            repository.fetch(input) { ProductsLoadingResult(null, null) }
        }
    }

    @Test
    fun heldBundlesAreReusedAndCountedInTheMetrics() {
        val result = fetch(failing = null, fallbacks = null) as ConfigurationEntityResult.Success

        assertEquals(null, result.fallbackResult)
        // Only fresh and broken are requested, because held is reused from the input's list.
        assertEquals(listOf("https://bundles.invalid/bundle_fresh.html", "https://bundles.invalid/bundle_broken.html").sorted(), downloaded.sorted())
        val bundles = result.items.associate { it.trigger to it.bundle }
        assertEquals(PaywallBundle.Cached("held"), bundles["a"])
        assertEquals(PaywallBundle.Html("fresh", "<html>downloaded</html>"), bundles["b"])
        assertTrue(result.items.none { it.isFallback })
        with(result.metrics) {
            // The counts are 3 bundles, 1 from cache (held), 0 not downloaded and 1 attempt, and
            // the config counts as downloaded.
            assertEquals(listOf(3, 1, 0, 1), listOf(numBundles, numBundlesFromCache, numBundlesNotDownloaded, numAttempts))
            assertTrue(configDownloaded)
        }
    }

    @Test
    fun aFailedBundleSwitchesToTheFallbacksOrFails() {
        val fallbacks = response(mapOf("a" to "fb-a"), inline = true)
        val result = fetch(failing = "broken", fallbacks = fallbacks) as ConfigurationEntityResult.Success

        // One failed bundle makes the fallbacks replace the whole result, so only their trigger a
        // remains, served from inline HTML.
        assertEquals("Bundle fetch failed for 1 bundles", result.fallbackResult?.errorMessage)
        assertEquals(listOf("a"), result.items.map { it.trigger })
        assertEquals(PaywallBundle.Html("fb-a", "<html>fb-a</html>"), result.items.single().bundle)
        assertTrue(result.items.single().isFallback)
        assertEquals(1, result.metrics.numBundlesNotDownloaded)

        // The same failure with no fallbacks yields a Failure whose message counts the failed
        // bundles.
        val failure = fetch(failing = "broken", fallbacks = null) as ConfigurationEntityResult.Failure
        assertEquals("Bundle fetch unsuccessful for 1 bundles", failure.error.message)
    }
}
