/*
 * Checks three things. Analytics settings in the downloaded configuration build the analytics
 * client with the given write key and host. An event sent into Helium.shared.onHeliumEvent reaches
 * that client as a track event that carries the Helium event with experiment, user and download
 * fields around it. After a reset, trackEvent sends nothing. The served configuration is edited
 * through EditedServerTestBase, and the test waits on the main looper for each asynchronous step.
 */
package com.velnelia.paywall.core.analytics

import com.segment.analytics.kotlin.core.Analytics
import com.segment.analytics.kotlin.core.BaseEvent
import com.segment.analytics.kotlin.core.TrackEvent
import com.segment.analytics.kotlin.core.platform.Plugin
import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.core.event.PaywallOpen
import com.velnelia.paywall.core.event.PaywallOpenViewType
import com.velnelia.paywall.core.experiment.EditedServerTestBase
import com.velnelia.paywall.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreAnalyticsTest : EditedServerTestBase() {

    /**
     * Runs after the client's other plugins, keeps each track event it sees, and passes every
     * event on unchanged.
     */
    private class Capture : Plugin {
        override val type = Plugin.Type.After
        override lateinit var analytics: Analytics
        val tracked = CopyOnWriteArrayList<TrackEvent>()
        override fun execute(event: BaseEvent): BaseEvent? = event.also { if (it is TrackEvent) tracked += it }
    }

    @Test
    fun downloadedWriteKeyBuildsTheClientAndEachEventIsMappedIntoIt() {
        // A collector host that refuses connections, so the client settles its settings at once.
        serveEdited { it + ("analytics" to JsonObject(mapOf("writeKey" to JsonPrimitive("key-1"), "endpoint" to JsonPrimitive("127.0.0.1:1")))) }
        initialize()
        // The shared analytics instance exists only after the download has been processed, so the
        // test waits for it before reading the client.
        waitUntil { CoreAnalytics.getShared() != null }
        val segment = (CoreAnalytics.getShared() as CoreAnalyticsImpl).coreAnalytics
        assertEquals(listOf("key-1", "127.0.0.1:1"), listOf(segment.configuration.writeKey, segment.configuration.apiHost))
        // The plugin only sees events executed after it is added, which is why it is attached
        // before the event is sent.
        val capture = Capture().also { segment.add(it) }

        val open = PaywallOpen(System.currentTimeMillis(), "upgrade", "upgrade_a", false, PaywallOpenViewType.PRESENTED, 12, 2000, null)
        // The SDK's own event funnel, which every paywall event passes through.
        Helium.shared.onHeliumEvent(open)
        waitUntil { capture.tracked.any { it.event == "paywallOpen" } }

        // The download events of the same SDK may arrive too.
        val sent = capture.tracked.single { it.event == "paywallOpen" }
        assertEquals("paywallOpen", sent.event)
        val props = sent.properties
        val heliumEvent = props.getValue("heliumEvent").jsonObject
        // The paywall event is nested under heliumEvent. The 12 passed to PaywallOpen comes back
        // as loadTimeTakenMS "12", and PRESENTED comes back as "presented".
        assertEquals(listOf("paywallOpen", "upgrade", "presented", "12"),
            listOf("type", "triggerName", "viewType", "loadTimeTakenMS").map { heliumEvent.getValue(it).jsonPrimitive.content })
        // The experiment id comes from the served configuration for the upgrade trigger, not from
        // the event.
        assertEquals("exp-upgrade", props.getValue("experimentInfo").jsonObject.getValue("experimentId").jsonPrimitive.content)
        // userId is the custom user id when one is set and the persistent id otherwise, so the
        // expected value uses the same fallback.
        assertEquals(Helium.identity.userId ?: props.getValue("heliumPersistentID").jsonPrimitive.content, props.getValue("userId").jsonPrimitive.content)
        assertEquals(listOf("org-demo-0001", "downloadSuccess"),
            listOf("organizationID", "downloadStatus").map { props.getValue(it).jsonPrimitive.content })
        // The config id must be filled in; a missing one would show up as the text "null".
        assertFalse(props.getValue("fetchedConfigId").jsonPrimitive.content == "null")
        assertTrue("locale" in props.getValue("contextTraits").jsonObject)

        // After a reset nothing is sent until the next download initializes analytics again.
        Helium.resetHelium()
        // false shows that the event was not sent, because the reset removed the analytics client
        // and no new download has created one.
        assertFalse(CoreAnalytics.trackEvent(open))
    }
}
