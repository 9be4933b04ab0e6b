/*
 * Checks rules that the study SDK depends on, using the backend that AxonTestBase has already
 * started Axon against. The areas covered are a start with a bad client key, tasks before and
 * after login, rejection of unknown step types, asset downloads, fault texts and response-body
 * parsing. Each test begins with a successful start, so a test that needs a failed start calls
 * Axon.start again itself. Tests that log in change the account used by every later call in the
 * same test, so the order of login and fetch calls inside a test matters.
 */
package com.lorvirix.axon

import com.google.gson.JsonParser
import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException
import com.lorvirix.axon.managers.assets.AxonAssetDownloader
import com.lorvirix.axon.managers.assets.StepObjectFactory
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.axon.utils.JsonParseException
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.koin.core.get

/** The rules that the study SDK's jobs rest on. */
class AxonRulesTest : AxonTestBase() {

    @Test
    fun startFailsWithTheFaultAndLeavesNoTaskManager() = runBlocking {
        // The base class has already started Axon successfully, so this second start with a wrong
        // client key must return its Fault instead of null. The next assertion shows that the
        // failed start also drops the task manager that the earlier start had set.
        assertEquals("kInvalidClientKey", Axon.start(app, backend.baseUrl, backend.orgCode, "wrong")!!.code)
        assertNull(Axon.sharedInstance().taskManager)
    }

    @Test
    fun tasksComeWithStepsInOrderForTheGroupOfTheAccount() = runBlocking {
        // The task manager exists only because of the successful start in the base class;
        // otherwise the !! would throw.
        val tasks = Axon.taskManager!!
        // Public information is fetched without any login.
        val public = tasks.fetchPublicInformation().data!!
        assertEquals(listOf(STUDY_ID, "Lorvirix Study"), listOf(public.id.stringRepresentation(), public.name))
        // Steps are compared by the last four characters of their referenced ids, so the list also
        // checks their order.
        assertEquals(listOf("d101", "d102", "d103"), public.tasks.single().steps.map { it.expandedObjectReference.id.toString().takeLast(4) })
        login(ADA, ADA_PASSWORD)
        // For ADA the group tasks come back as a fault with this message. For BEN they hold one
        // task, so the answer depends on the logged-in account.
        assertEquals("Your account cannot do this in its present state.", tasks.fetchGroupTasks().fault!!.message)
        login(BEN, BEN_PASSWORD)
        assertEquals("Daily check", tasks.fetchGroupTasks().data!!.tasks.single().name)
    }

    @Test
    fun anUnknownStepTypeIsRejected() {
        val unknown = ObjectInstance(JsonParser.parseString("""{"_id": "s1", "c_type": "dance"}""").asJsonObject)
        // The factory does not know the c_type "dance", so createStep throws instead of returning
        // a step.
        assertThrows(InstanceObjectTypeNotFoundException::class.java) { StepObjectFactory().createStep(unknown) }
    }

    @Test
    fun downloadRejectsUnsafeNamesSkipsExistingFilesAndPassesFaultsOn() = runBlocking {
        val dir = File(Axon.getGeneralOutputDirectory())
        // This file exists before the download runs, and the assertion further down checks that
        // its content was not replaced.
        File(dir, "welcome.html").writeText("kept")
        // Adds a step to the public task with three files: one filename that climbs out of the
        // output directory with ../, one with a content path, and one with an empty path and an
        // explicit url.
        backend.store.getValue("c_steps").add(JsonParser.parseString("""{"_id": "s1", "c_task": "$PUBLIC_TASK", "c_order": 4, "c_type": "web_view", "c_files": [
            {"filename": "../escape.html", "mime": "text/html", "path": "c_steps/s1/a/content"},
            {"filename": "lost.html", "mime": "text/html", "path": "c_steps/s1/b/content"},
            {"filename": "gone.html", "mime": "text/html", "path": "", "url": "${backend.baseUrl}gone.html"}]}""").asJsonObject)
        val saved = get<AxonAssetDownloader>().download().data!!
        // Each result pairs a file with an optional fault. The expected order is two entries
        // without a fault, then one "not saved" fault and two download faults. The call still
        // returns data, so failing files do not fail the whole download.
        assertEquals(listOf(null, null, "The file was not saved.", "Some files could not be downloaded.", "Some files could not be downloaded."), saved.map { it.second?.message })
        assertFalse(File(dir, "gone.html").exists())
        assertEquals("kept", File(dir, "welcome.html").readText())
        // The ../ filename must not produce a file in the parent of the output directory.
        assertFalse(File(dir.parentFile, "escape.html").exists())
        // Logged in as ADA, the whole download fails: data is null and the account fault is
        // returned as the call's own fault.
        login(ADA, ADA_PASSWORD)
        val failed = get<AxonAssetDownloader>().download()
        assertEquals(null to "Your account cannot do this in its present state.", failed.data to failed.fault!!.message)
    }

    @Test
    fun unknownKeysAndNullFaultsKeepTheirText() {
        val fault = Fault("fault", "kSomething", "As sent", null, null, null)
        // The code kSomething has no localized text for es_ES, so the fault's own message is
        // returned unchanged.
        assertEquals("As sent", Axon.getLocalizedError(fault, "es_ES"))
        // With no message and no locale, the code FAULT_DOWNLOAD_FAILED alone yields its English
        // text.
        assertEquals("Some files could not be downloaded.", Axon.getLocalizedError(Fault(null, "FAULT_DOWNLOAD_FAILED", null, null, null, null), null))
        assertNull(get<LocalizationHelper>().localizeFault(null, "es_ES"))
        // An unknown code gives no legacy fault at all, rather than a generic one.
        assertNull(get<AxonUtils2>().createLegacyAxonFault("kSomething"))
    }

    @Test
    fun badBodiesBecomeFaultsAndBadListEntriesAreSkipped() {
        val utils = get<AxonUtils2>()
        // Builds a minimal 200 response around a body; the request is set only because
        // Response.Builder requires one.
        fun response(body: String) = Response.Builder().request(Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(body.toResponseBody()).build()
        // Of the three list entries, only the object with an _id is kept. The object without one
        // and the bare number are skipped instead of failing the whole list.
        assertEquals(listOf("a"), utils.getObjectInstanceListFromResponseBody(response("""{"object": "list", "data": [{"_id": "a"}, {"object": "x"}, 1]}""")).map { it.id.toString() })
        // Returns the message of the Fault carried by the JsonParseException that the parse
        // throws.
        fun fault(response: Response?) = assertThrows(JsonParseException::class.java) { utils.getJSonObjectFromResponseBody(response) }.fault!!.message
        // A missing response, an empty body and a body that is not JSON each give their own
        // message.
        assertEquals("The server sent no answer.", fault(null))
        assertEquals("The server sent an empty answer.", fault(response("")))
        assertEquals("The answer of the server could not be read.", fault(response("<html>")))
    }
}
