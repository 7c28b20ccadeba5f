/*
 * Checks experiment info for triggers before and after a paywall opens against an editable config
 * API stub. Before any open, the experiment is only predicted and no allocation history is sent.
 * The first open records an allocation and fires one UserAllocatedEvent. Later launch requests
 * send that history until resetHelium clears allocations. EditedServerTestBase lets a test serve a
 * changed copy of the stub's data, such as two triggers sharing one experiment, before calling
 * initialize.
 */
package com.velnelia.paywall.core.experiment

import com.velnelia.paywall.core.Helium
import com.velnelia.paywall.serveConfigApi
import com.velnelia.paywall.waitUntil
import com.velnelia.paywall.core.event.PaywallOpen
import com.velnelia.paywall.core.event.UserAllocatedEvent
import com.velnelia.paywall.ui.HeliumPaywallActivity
import com.velnelia.paywall.ui.PaywallUiTestBase
import com.velnelia.stubs.configapi.ConfigApiServer
import java.io.File
import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExperimentAllocationTest : EditedServerTestBase() {

    /**
     * Experiment lookups are methods on Helium.shared.
     */
    private fun experiments() = Helium.shared

    /** Presents the trigger's paywall and waits until it has opened, then closes it. */
    private fun open(trigger: String) {
        // The count is taken first so the wait can detect the new open.
        val opened = global.of<PaywallOpen>().size
        Helium.presentPaywall(trigger)
        startPresented(shadowOf(app).nextStartedActivityForResult.intent)
        waitUntil { global.of<PaywallOpen>().size > opened }
        // Closes the paywall so a later open is not rejected as already presented.
        HeliumPaywallActivity.finishAll()
    }

    /**
     * The allocation history sent in the user context of the latest launch request.
     */
    private fun lastHistory(): JsonObject =
        server.onLaunchRequests.last().getValue("userContext").jsonObject.getValue("experimentAllocationHistory").jsonObject

    @Test
    fun firstOpenRecordsTheAllocationWhichOutlivesInitializeUntilCleared() {
        initialize()
        val predicted = experiments().getExperimentInfoForTrigger("upgrade")!!
        assertEquals(listOf("exp-upgrade", false), listOf(predicted.experimentId, predicted.isEnrolled))
        assertEquals(ExperimentEnrollmentStatus.predictedEnrollment, predicted.enrollmentStatus)
        // Enrolment wins over the id, and an empty id counts as none.
        assertEquals(ExperimentEnrollmentStatus.activeEnrollment, predicted.copy(isEnrolled = true, experimentId = null).enrollmentStatus)
        // An empty id counts as none, which gives unknown.
        assertEquals(ExperimentEnrollmentStatus.unknown, predicted.copy(experimentId = "").enrollmentStatus)
        assertTrue(predicted.hashDetails!!.hashedUserIdBucket1To100 in 1..100)
        assertEquals(null, experiments().getExperimentInfoForTrigger("onboarding"))
        assertEquals(listOf("exp-upgrade"), experiments().allExperiments()!!.map { it.experimentId })
        assertEquals(emptyList<ExperimentInfo>(), experiments().enrolledExperiments())
        // Nothing has been allocated yet, so the history sent is empty.
        assertEquals(JsonObject(emptyMap()), lastHistory())

        open("upgrade")
        val allocated = global.of<UserAllocatedEvent>().single()
        assertEquals(predicted.chosenVariantDetails, allocated.experimentInfo.chosenVariantDetails)
        val enrolled = experiments().enrolledExperiments()!!.single()
        assertEquals(ExperimentEnrollmentStatus.activeEnrollment, enrolled.enrollmentStatus)
        assertEquals(listOf("upgrade", allocated.experimentInfo.enrolledAt), listOf(enrolled.enrolledTrigger, enrolled.enrolledAt))

        // After a plain reset and initialize, the allocation made by the open is sent back in the
        // history and still reported as enrolled.
        Helium.resetHelium()
        initialize()
        val sent = lastHistory().getValue("exp-upgrade").jsonObject
        assertEquals("upgrade", sent.getValue("enrolledTrigger").jsonPrimitive.content)
        assertEquals(predicted.chosenVariantDetails!!.allocationId, sent.getValue("allocationId").jsonPrimitive.content)
        assertEquals("upgrade", experiments().enrolledExperiments()!!.single().enrolledTrigger)

        // Clearing allocations on reset makes the next launch send an empty history and list no
        // enrolled experiment.
        Helium.resetHelium(clearExperimentAllocations = true)
        initialize()
        assertEquals(JsonObject(emptyMap()), lastHistory())
        assertEquals(emptyList<ExperimentInfo>(), experiments().enrolledExperiments())
    }

    /** Two triggers in one experiment: listed once, enrolled by the first one opened, allocated once. */
    @Test
    fun experimentsAreDeduplicatedByIdAndAllocatedOnlyOnce() {
        serveEdited { data ->
            val triggers = data.getValue("triggers").jsonObject
            // upgrade_too copies upgrade's entry, so both triggers point to the same experiment.
            data + ("triggers" to JsonObject(triggers + ("upgrade_too" to triggers.getValue("upgrade"))))
        }
        initialize()

        val listed = experiments().allExperiments()!!.single()
        assertEquals(setOf("upgrade", "upgrade_too"), listed.allTriggers!!.toSet())

        open("upgrade_too")
        open("upgrade")
        // Only the first open, upgrade_too, allocates. Opening upgrade afterwards adds no event.
        assertEquals("upgrade_too", global.of<UserAllocatedEvent>().single().trigger)
        val viaOther = experiments().getExperimentInfoForTrigger("upgrade")!!
        assertEquals(listOf(true, "upgrade_too"), listOf(viaOther.isEnrolled, viaOther.enrolledTrigger))
        assertEquals("upgrade_too", experiments().enrolledExperiments()!!.single().enrolledTrigger)
    }
}

/** The paywall UI test set-up, able to serve an edited copy of the server's data file (with its pages). */
abstract class EditedServerTestBase : PaywallUiTestBase() {
    /**
     * Copies the stub's pages and an edited paywalls.json into a temp directory, then replaces the
     * running server with one reading that file. It must run before initialize so the launch sees
     * the edited data.
     */
    protected fun serveEdited(edit: (JsonObject) -> Map<String, JsonElement>) {
        val dir = Files.createTempDirectory("configapi").toFile()
        File("stubs/configapi/pages").copyRecursively(File(dir, "pages"))
        val data = Json.parseToJsonElement(File("stubs/configapi/paywalls.json").readText()).jsonObject
        File(dir, "paywalls.json").writeText(JsonObject(edit(data)).toString())
        // The old server is stopped before the new one is started.
        server.stop()
        server = serveConfigApi(ConfigApiServer(File(dir, "paywalls.json")))
    }
}
