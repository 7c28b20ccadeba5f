/*
 * Robolectric tests of the Helium facade against a local configuration API server. They cover a
 * single download per initialize, listener lifetimes, identity reaching the launch request, resets
 * with and without auto-initialize, the choice of purchase delegate, and log levels. setUp points
 * the logger at stdout, reports a validated network and starts the server. tearDown restores the
 * saved process-wide state, resets identity and clears the debuggable flag. Helium, its config and
 * the identity outlive each test, so every test must leave them as it found them.
 */
package com.velnelia.paywall.core

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.android.billingclient.api.ProductDetails
import com.velnelia.paywall.core.event.HeliumEvent
import com.velnelia.paywall.core.event.HeliumEventListener
import com.velnelia.paywall.core.event.PaywallsDownloadSuccess
import com.velnelia.paywall.core.logger.HeliumLogLevel
import com.velnelia.paywall.core.logger.HeliumLogger
import com.velnelia.paywall.core.utils.StubHelium
import com.velnelia.paywall.delegate.HeliumPaywallDelegate
import com.velnelia.paywall.SavedHeliumState
import com.velnelia.paywall.configuredDelegate
import com.velnelia.paywall.delegate.PlayStorePaywallDelegate
import com.velnelia.paywall.goOnline
import com.velnelia.paywall.logLevelExplicitlySet
import com.velnelia.paywall.serveConfigApi
import com.velnelia.paywall.waitUntil
import com.velnelia.stubs.configapi.ConfigApiServer
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HeliumFacadeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: ConfigApiServer

    /**
     * Captured while the test instance is built, which happens before setUp replaces the logger,
     * so restore brings back the state from before this test.
     */
    private val saved = SavedHeliumState()

    /**
     * Keeps every event it receives in a concurrent list that waitUntil can read while events are
     * still being added. downloaded turns true once any PaywallsDownloadSuccess has arrived.
     */
    private class Recorder : HeliumEventListener {
        val events = java.util.concurrent.CopyOnWriteArrayList<HeliumEvent>()
        override fun onHeliumEvent(event: HeliumEvent) { events.add(event) }
        val downloaded get() = events.any { it is PaywallsDownloadSuccess }
    }

    /**
     * A lifecycle owner that starts RESUMED. A test moves registry to DESTROYED to end the
     * listeners bound to it.
     */
    private class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override val lifecycle: Lifecycle get() = registry
    }

    @Before
    fun setUp() {
        Helium._config.logger = HeliumLogger.stdout
        goOnline()
        server = serveConfigApi()
    }

    @After
    fun tearDown() {
        saved.restore(server)
        (Helium.identity as HeliumIdentityImpl).reset(clearUserTraits = true)
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    }

    /**
     * The cast exposes the current value of downloadStatus, which the tests poll until it reaches
     * DownloadSuccess.
     */
    private fun downloadState() = (Helium.shared.downloadStatus as StateFlow<HeliumConfigStatus>).value

    /**
     * Every call uses the same key, which the launch request assertions compare against.
     */
    private fun initialize(environment: HeliumEnvironment = HeliumEnvironment.SANDBOX) =
        Helium.initialize(app, "test-api-key", environment)

    @Test
    fun initializeDownloadsFromTheHostEndpointAndMovesListenersAddedBefore() {
        val plain = Recorder()
        val owned = Recorder()
        // Both listeners are added before any initialize, so this checks that they are carried
        // over and still get the download success of the instance built later.
        Helium.shared.addHeliumEventListener(plain)
        Helium.shared.addHeliumEventListener(Owner(), owned)

        initialize()
        waitUntil { plain.downloaded && owned.downloaded && downloadState() == HeliumConfigStatus.DownloadSuccess }
        // Exactly one launch request, carrying the key given to initialize.
        assertEquals(listOf("test-api-key"), server.onLaunchRequests.map { it.getValue("apiKey").jsonPrimitive.content })
        assertTrue(Helium.shared.fetchedTriggerKeys!!.contains("onboarding"))

        // A second initialize is ignored: same instance, no second request.
        val first = Helium.shared
        initialize()
        // Idling the main looper lets any work the repeated call posted run before the instance
        // and request count are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(first, Helium.shared)
        assertEquals(1, server.onLaunchRequests.size)
    }

    @Test
    fun ownerBoundListenerStopsWithItsOwnerAndRemovedListenerGetsNothing() {
        initialize()
        val alive = Recorder()
        val ofDestroyedOwner = Recorder()
        val removed = Recorder()
        val liveOwner = Owner()
        val dyingOwner = Owner()
        Helium.shared.addHeliumEventListener(liveOwner, alive)
        Helium.shared.addHeliumEventListener(dyingOwner, ofDestroyedOwner)
        Helium.shared.addHeliumEventListener(removed)
        // Adding and then removing must leave no registration behind.
        Helium.shared.removeHeliumEventListener(removed)
        // The owner is destroyed before the download can finish, so its listener must never record
        // anything.
        dyingOwner.registry.currentState = Lifecycle.State.DESTROYED

        // Waiting for the live listener's download event gives the other two listeners the same
        // chance to receive it, so their empty lists mean something.
        waitUntil { alive.downloaded }
        assertTrue(ofDestroyedOwner.events.isEmpty())
        assertTrue(removed.events.isEmpty())
    }

    @Test
    fun identitySetBeforeAndAfterInitializeReachesManagerAndUserContext() {
        // Everything set here, before initialize, must still appear in the first launch request.
        Helium.identity.userId = "user-42"
        Helium.identity.setUserTraits(mapOf("plan" to "free", "age" to 30))
        Helium.identity.addUserTraits(mapOf("country" to "DE"))
        Helium.identity.obfuscatedAccountId = "acc-1"
        Helium.identity.revenueCatAppUserId = "rc-1"

        initialize()
        waitUntil { server.onLaunchRequests.isNotEmpty() }
        val body = server.onLaunchRequests.first()
        assertEquals("user-42", body.getValue("userId").jsonPrimitive.content)
        val context = body.getValue("userContext").jsonObject
        // Walks nested objects by key and returns the last key's primitive as text. For example,
        // text("deviceInfo", "systemName") reads userContext.deviceInfo.systemName.
        fun JsonObject.text(vararg path: String): String =
            path.dropLast(1).fold(this) { o, k -> o.getValue(k).jsonObject }.getValue(path.last()).jsonPrimitive.content
        assertEquals("free", context.text("additionalParams", "plan"))
        // Traits arrive as text, so the number 30 is read back as "30".
        assertEquals("30", context.text("additionalParams", "age"))
        assertEquals("DE", context.text("additionalParams", "country"))
        // true because a userId was set before initialize.
        assertEquals("true", context.text("hasCustomUserId"))
        assertEquals("Android", context.text("deviceInfo", "systemName"))
        assertEquals(BuildConfig.HELIUM_SDK_VERSION, context.text("applicationInfo", "heliumSdkVersion"))
        assertTrue(context.text("locale", "currentCountry").isNotEmpty())
        assertTrue(context.text("screenInfo", "nativeBounds", "width").toFloat() > 0f)

        // After initialize, identity changes go straight to the shared identity manager.
        val manager = HeliumIdentityManager.shared
        assertEquals("acc-1", manager.customObfuscatedAccountId)
        assertEquals("rc-1", manager.getRevenueCatAppUserId())
        Helium.identity.userId = "user-43"
        Helium.identity.addUserTraits(HeliumUserTraits(mapOf("plan" to "pro")))
        Helium.identity.obfuscatedProfileId = "prof-1"
        assertEquals("user-43", manager.getCustomUserId())
        // addUserTraits merges by key: plan changes from free to pro, while age and country from
        // the earlier calls stay.
        assertEquals(mapOf("plan" to "pro", "age" to 30, "country" to "DE"), manager.getCustomUserTraits().traits)
        assertEquals("prof-1", manager.customObfuscatedProfileId)
    }

    @Test
    fun resetWithAutoInitializeUsesTheLastKeyAndStubAnswersAfterPlainReset() {
        initialize()
        waitUntil { downloadState() == HeliumConfigStatus.DownloadSuccess }
        val first = Helium.shared
        Helium.identity.setUserTraits(mapOf("kept" to true))

        // With autoInitialize, a new instance is built at once and downloads again with the key
        // from the last initialize. clearUserTraits = false keeps the traits that were set.
        Helium.resetHelium(autoInitialize = true, clearUserTraits = false)
        assertTrue(Helium.isInitialized())
        assertTrue(first !== Helium.shared)
        waitUntil { server.onLaunchRequests.size == 2 }
        assertEquals("test-api-key", server.onLaunchRequests[1].getValue("apiKey").jsonPrimitive.content)
        assertEquals(mapOf("kept" to true), Helium.identity.getUserTraits().traits)

        var completed = false
        // A plain reset runs onComplete before it returns and leaves the SDK uninitialized.
        // Helium.shared becomes a StubHelium that refuses the onboarding trigger and has no
        // trigger keys or experiments, and the user traits are cleared.
        Helium.resetHelium(onComplete = { completed = true })
        assertTrue(completed)
        assertFalse(Helium.isInitialized())
        assertTrue(Helium.shared is StubHelium)
        assertFalse(Helium.shared.canShowPaywallFor("onboarding").canShow)
        assertNull(Helium.shared.fetchedTriggerKeys)
        assertNull(Helium.experiments.allExperiments())
        assertTrue(Helium.identity.getUserTraits().traits.isEmpty())
    }

    @Test
    fun initializeKeepsAHostDelegateAndOtherwiseSetsThePlayStoreDelegate() {
        // Writing the field directly gets past its lateinit guard, so initialize finds no host
        // delegate and installs PlayStorePaywallDelegate.
        configuredDelegate = null
        initialize()
        assertTrue(Helium.config.heliumPaywallDelegate is PlayStorePaywallDelegate)
        assertTrue(Helium.activityTracker != null)
        // tearDown lets initialize run again, this time with a host delegate already in place.
        Helium.tearDown()

        var initializedCalls = 0
        val hostDelegate = object : HeliumPaywallDelegate {
            override val delegateType = "host"
            override fun onHeliumInitialized() { initializedCalls++ }
            override suspend fun makePurchase(productDetails: ProductDetails, basePlanId: String?, offerId: String?) =
                HeliumPaywallTransactionStatus.Cancelled
            override suspend fun restorePurchases() = false
        }
        Helium.config.heliumPaywallDelegate = hostDelegate
        initialize()
        assertSame(hostDelegate, Helium.config.heliumPaywallDelegate)
        // A delegate set before initialize is kept and told exactly once that Helium is
        // initialized.
        assertEquals(1, initializedCalls)
    }

    @Test
    fun debuggableAppGetsInfoLoggingAndSandboxUnlessALevelWasSet() {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // No level was set explicitly, so the debuggable app is raised from ERROR to INFO and
        // moved from PRODUCTION to SANDBOX.
        logLevelExplicitlySet = false
        HeliumLogger.stdout.logLevel = HeliumLogLevel.ERROR
        initialize(HeliumEnvironment.PRODUCTION)
        assertEquals(HeliumLogLevel.INFO, HeliumLogger.stdout.logLevel)
        assertEquals(HeliumEnvironment.SANDBOX, Helium.environment)
        Helium.tearDown()

        // A level set through the config is kept: the next initialize of the still-debuggable app
        // leaves WARN in place.
        Helium.config.logLevel = HeliumLogLevel.WARN
        initialize(HeliumEnvironment.PRODUCTION)
        assertEquals(HeliumLogLevel.WARN, HeliumLogger.stdout.logLevel)
    }

    @Test
    fun stdoutLoggerPrintsEachLevelOnlyAtOrAboveTheLevelSetInConfig() {
        val out = java.io.ByteArrayOutputStream()
        val stdout = System.out
        // The finally block puts System.out back, so a failing log call cannot leave stdout
        // redirected for later tests.
        System.setOut(java.io.PrintStream(out, true))
        try {
            HeliumLogLevel.values().forEach { level ->
                Helium.config.logLevel = level
                // Each configured level gets one message at each of the five log calls, tagged
                // with that configured level.
                with(Helium.config.logger) { e("m-$level"); w("m-$level"); i("m-$level"); d("m-$level"); v("m-$level") }
            }
        } finally {
            System.setOut(stdout)
        }
        // The comparison uses enum order, so a configured level at ordinal 2 expects the lines for
        // ordinals 0 to 2 in enum order. That order must match the e, w, i, d, v call order above.
        val expected = HeliumLogLevel.values().flatMap { set ->
            HeliumLogLevel.values().filter { it <= set }.map { "[Helium] ${it.name}: m-$set" }
        }
        // Only lines carrying a test message are compared, so other output on stdout does not
        // matter.
        assertEquals(expected, out.toString().lines().filter { "m-" in it })
    }
}
