/*
 * Runs four end-to-end checks through the app's Koin graph. They cover asset download to the
 * output directory before and after login, and localized fault texts. They also cover parsing raw
 * HTTP responses into JSON, instances, lists or faults, and task reminders with the intent they
 * open.
 */
package com.lorvirix.axon

import android.app.Notification
import android.app.NotificationManager
import android.graphics.BitmapFactory
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationActivity
import com.lorvirix.axon.managers.assets.AxonAssetDownloader
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.managers.notification.TaskNotification
import com.lorvirix.axon.managers.notification.UserNotificationManager
import com.lorvirix.axon.utils.AxonUtils
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.axon.utils.JsonParseException
import com.lorvirix.cortex.api.HttpClient
import com.lorvirix.cortex.model.Fault
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.koin.core.get
import org.koin.core.qualifier.named
import org.robolectric.Shadows.shadowOf

/** J12-J15: each job through Axon and Koin, as the app joins them, against the backend stand-in. */
class AxonJobsTest : AxonTestBase() {

    @Test
    fun downloadSavesTheStepFilesOfThePublicStudyAndOfTheSignedInGroup() = runBlocking {
        val dir = File(Axon.getGeneralOutputDirectory())
        // Before login, only two files are expected, each paired with null, in this order.
        assertEquals(listOf("welcome.html" to null, "about.png" to null), get<AxonAssetDownloader>().download().data)
        assertEquals("<h1>Welcome</h1>", File(dir, "welcome.html").readText())
        // Bytes 1 to 3 of a PNG file spell PNG, so this checks that the saved file kept its binary
        // header.
        assertEquals("PNG", String(File(dir, "about.png").readBytes(), 1, 3))
        assertEquals(3, BitmapFactory.decodeFile(File(dir, "about.png").path).width)
        // After login, the same downloader yields four files, and list order matters to
        // assertEquals.
        login(BEN, BEN_PASSWORD)
        assertEquals(listOf("good.png", "bad.png", "frame.png", "diary.html").map { it to null }, get<AxonAssetDownloader>().download().data)
        assertEquals("<p>How was your day?</p>", File(dir, "diary.html").readText())
    }

    @Test
    fun legacyKeysGiveTheirTextInTheAskedLocale() {
        val fault = Fault("fault", "FAULT_NO_STUDY", "No study", "/", null, null)
        // The !! turns a null localization into a test failure.
        assertEquals("The study is not available.", get<LocalizationHelper>().localizeFault(fault, "en_US")!!.message)
        assertEquals("El estudio no está disponible.", get<MDAxon>().getLocalizedError(fault, "es_ES"))
        val legacy = AxonUtils.createLegacyAxonFault("FAULT_FILE_SAVE_ERROR", "/files")
        // The legacy key selects the message, while the code becomes kError.
        assertEquals(listOf("kError", "The file was not saved.", "/files"), listOf(legacy.code, legacy.message, legacy.path))
    }

    @Test
    fun responsesBecomeJsonObjectsInstancesListsOrFaults() {
        val utils = get<AxonUtils2>()
        // Builds the URL with HttpClient.url and runs the request synchronously on the client
        // bound as okHttpClient3.
        fun call(path: String) = get<OkHttpClient>(named("okHttpClient3")).newCall(Request.Builder().url(get<HttpClient>().url(path)).build()).execute()
        assertEquals("c_study", utils.getJSonObjectFromResponseBody(call("c_studies/$STUDY_ID"))!!["object"].asString)
        assertEquals(STUDY_ID, utils.getObjectInstanceFromResponseBody(call("c_studies/$STUDY_ID")).id.stringRepresentation())
        assertEquals(9, utils.getObjectInstanceListFromResponseBody(call("c_steps")).size)
        // assertThrows returns the exception, so its fault code can be checked next.
        val thrown = assertThrows(JsonParseException::class.java) { utils.getObjectInstanceListFromResponseBody(call("c_nothing")) }
        assertEquals("kInvalidObject", thrown.fault!!.code)
    }

    @Test
    fun reminderShowsTheTaskOrTheGroupAndOpensTheAppOnTheTask() {
        val reminder = TaskNotification(PUBLIC_TASK, "Time for your diary", 0, listOf("09:00"))
        // The second argument picks the single-task texts when false and the grouped texts when
        // true, as the asserts below show.
        val single = reminder.getAsAndroidNotification(app, false)
        val grouped = reminder.getAsAndroidNotification(app, true)
        fun texts(n: Notification) = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { n.extras.getCharSequence(it).toString() }
        assertEquals(listOf("Task available", "Time for your diary"), texts(single))
        assertEquals(listOf("Tasks available", "You have tasks waiting for you."), texts(grouped))
        // The notification's channel must exist in the system notification service.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(single.channelId))
        // Robolectric's shadow exposes the intent saved inside the pending intent.
        val opened = shadowOf(single.contentIntent).savedIntent
        assertEquals(InitialConfigurationActivity::class.java.name, opened.component!!.className)
        assertEquals(PUBLIC_TASK, opened.getStringExtra(UserNotificationManager.EXTRA_TASK_ID))
    }
}
