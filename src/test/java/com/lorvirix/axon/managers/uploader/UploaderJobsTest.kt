/*
 * Drives the health-data uploader end to end under Robolectric. Before each test, UploaderTestBase
 * signs the BEN account in and configures the Koin-bound SampleUploader with the account's health
 * token and the backend's URL. It also offers helpers to grant read access, add points to the
 * fitness history, count the batches the backend received, and run the main looper or the
 * scheduled job. UploaderJobsTest covers permission requests, the task-host health permission
 * step, the foreground upload service and the scheduled job. Order matters in each test: access is
 * granted and history written before startSamplesUpload, and the job intent must have been started
 * before runJob takes it.
 */
package com.lorvirix.axon.managers.uploader

import android.app.Activity
import android.os.Looper
import android.view.View
import com.google.android.gms.auth.api.signin.ConsentActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.gson.JsonParser
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorvirix.axon.AxonTestBase
import com.lorvirix.axon.R
import com.lorvirix.axon.model.researchstack.answers
import com.lorvirix.axon.model.researchstack.host
import com.lorvirix.axon.model.researchstack.next
import com.lorvirix.axon.model.researchstack.rs
import com.lorvirix.axon.managers.uploader.HealthFitDataType.STEPS
import com.lorvirix.axon.managers.uploader.HealthFitDataType.WEIGHT
import com.lorvirix.axon.managers.uploader.gfituploader.GFitDataTypeUploaderJob
import com.lorvirix.axon.managers.uploader.gfituploader.GFitPermissionActivity
import com.lorvirix.axon.managers.uploader.gfituploader.GFitPreferences
import com.lorvirix.axon.managers.uploader.gfituploader.GFitUploadDelegate
import com.lorvirix.axon.managers.uploader.gfituploader.GFitUploadService
import com.lorvirix.axon.managers.uploader.gfituploader.GFitUtils
import com.lorvirix.cortex.api.HttpClient
import java.time.Duration
import java.util.Date
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.get
import org.researchstack.backbone.ui.views.SubmitBar
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Signs Ben in and configures the uploader for him as the app does after login; empties the host's history. */
abstract class UploaderTestBase : AxonTestBase() {
    /**
     * Fetched from Koin on each access rather than held in a field.
     */
    val uploader get() = get<SampleUploader>()
    /**
     * Read afresh on each access, so it reflects every document posted since the last read.
     */
    val kept get() = backend.store.getValue("c_health_data")
    /**
     * Milliseconds in a day (24 × 60 × 60 × 1000 = 86,400,000), used to place history points and
     * to check block bounds.
     */
    val day = 86_400_000L

    @Before
    fun configureUploader() {
        // Sign-out and history clearing run before login, so no account or data points carry over
        // from an earlier test.
        GoogleSignIn.signOut()
        Fitness.HistoryApi.clearHistory()
        // LocalBroadcastManager keeps the first test's application in a static: each test gets its own
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // first is the account object. Its c_health_token property becomes the uploader's token,
        // and !! fails the setup if login returned no account.
        val account = login(BEN, BEN_PASSWORD).first!!
        // The base URL comes from the HttpClient with its trailing slash cut.
        uploader.configureSampleUploader(app, account, account.stringValueWithPropertyName("c_health_token")!!,
                backend.clientKey, get<HttpClient>().url("").trimEnd('/'))
    }

    @After
    fun signOut() = GoogleSignIn.signOut()

    /** Access granted on the host for the read types, then checked (and so cached) by the uploader. */
    fun grant(historical: Map<HealthFitDataType, Boolean>) {
        // The host grants the implied scopes of the fitness options built for the read types; no
        // write types are passed.
        GoogleSignIn.grant(GFitUtils.buildFitnessOptions(GFitUtils.dataTypesArrayFromHealthFitDataType(historical.keys.toList()), null).impliedScopes)
        // The Boolean in each entry is the historical flag that the uploader stores with the
        // permission.
        assertTrue(uploader.arePermissionsAlreadyGranted(app, historical.keys.toList(), null, historical))
    }

    /**
     * Each point is instantaneous, with start equal to end. A step count is stored as an integer
     * field and any other type as a float, so 12f becomes 12 steps.
     */
    fun history(type: DataType, at: Long, value: Float) = Fitness.HistoryApi.addToHistory(
            DataPoint.create(DataSource(type, "scale", "com.example.fit", null)).setTimeInterval(at, at, MILLISECONDS).apply {
                getValue(type.fields[0]).run { if (type == DataType.TYPE_STEP_COUNT_DELTA) setInt(value.toInt()) else setFloat(value) }
            })

    /** Sizes of the batches posted (once a test: the backend hands its requests over once). */
    fun batches() = backend.takeRequests().filter { it.path!!.endsWith("/c_health_data") }.map { JsonParser.parseString(it.body.readUtf8()).asJsonArray.size() }

    /**
     * The stored spans already uploaded for one type of BEN_ID, in order.
     */
    internal fun blocks(type: HealthFitDataType) = GFitPreferences.getStoredUploadBlocksOrdered(app, BEN_ID, type)

    /** Runs the main looper a task at a time (so that an endless chain fails) until [done]. */
    fun until(what: String, done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        // At most 20,000 rounds. While the looper is idle each round sleeps 2 ms, so a condition
        // that never holds fails after at most about 40 seconds of idle waiting.
        repeat(20_000) {
            if (done()) return
            // Running one task at a time lets done be checked between tasks, so a chain that keeps
            // posting itself ends in the AssertionError below instead of hanging.
            if (looper.isIdle) Thread.sleep(2) else looper.runOneTask()
        }
        throw AssertionError(what)
    }

    /** Answers the permission screen that [caller] opened: Allow or Deny on each stand-in screen it asks. */
    fun answer(caller: Activity, vararg allow: Boolean) {
        // The permission screen is built from the intent the caller last started, so answer must
        // follow the call that opened it.
        val screen = Robolectric.buildActivity(GFitPermissionActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        for (yes in allow) {
            val asked = shadowOf(screen).nextStartedActivityForResult.intent
            // Each consent screen the permission screen asks for is built, clicked through button1
            // to allow or button2 to deny, and its result code and intent are handed back.
            val consent = Robolectric.buildActivity(ConsentActivity::class.java, asked).setup().get()
            consent.findViewById<View>(if (yes) android.R.id.button1 else android.R.id.button2).performClick()
            shadowOf(screen).receiveResult(asked, shadowOf(consent).resultCode, shadowOf(consent).resultIntent)
        }
        // Idling lets the callbacks posted after the last result run before the test checks them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the scheduled job as the OS would start it; with [toTheEnd], waits until it finishes. */
    fun runJob(toTheEnd: Boolean = true): GFitDataTypeUploaderJob {
        val intent = shadowOf(app).nextStartedService
        // The next started service must be the uploader job; startCommand then runs it with start
        // id 1, as a started service.
        assertEquals(GFitDataTypeUploaderJob::class.java.name, intent.component!!.className)
        val job = Robolectric.buildService(GFitDataTypeUploaderJob::class.java, intent).create().startCommand(0, 1).get()
        // Without toTheEnd the caller gets the running job and must wait on it itself.
        if (toTheEnd) until("the job finishes") { shadowOf(job).isStoppedBySelf }
        return job
    }
}

/** J16, J17 (and J19's health-data permissions step): health-data permissions and upload through the Koin-bound uploader, the host stand-ins and the backend stand-in. */
class UploaderJobsTest : UploaderTestBase() {

    @Test
    fun permissionsAreAskedOnTheScreenOrFoundGrantedAndCachedWithDateAndHistoricalFlag() {
        // A bare Activity is enough as host: it only starts the permission screen, which answer
        // then completes.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = mutableListOf<Any?>()
        val callback = object : SampleUploader.RequestPermissionCallback {
            // Outcomes are appended in order: the read list on grant, false on rejection.
            override fun onPermissionGranted(read: List<HealthFitDataType>?, write: List<HealthFitDataType>?) { answers.add(read) }
            override fun onPermissionRejected() { answers.add(false) }
        }
        fun request(vararg allow: Boolean) {
            uploader.requestAuthorization(host, listOf(STEPS), null, mapOf(STEPS to false), callback)
            answer(host, *allow)
        }
        request(true, false) // signs in, then denies the access
        request(true) // signed in now: the access screen alone
        assertEquals(listOf(false, listOf(STEPS)), answers)
        assertEquals(listOf(STEPS), GFitPreferences.getHealthTypeGrantedPermissions(app, BEN_ID, PermissionAccessType.READ))
        // STEPS was requested with historical false, and that is the flag stored for it.
        assertFalse(GFitPreferences.healthTypeIncludesHistorical(app, BEN_ID, STEPS))

        val before = Date()
        grant(mapOf(WEIGHT to true))
        val after = Date()
        // A date stamped when read rather than when granted would fall after this 5 ms sleep and
        // fail the range check below.
        Thread.sleep(5)
        assertTrue(GFitPreferences.healthTypeIncludesHistorical(app, BEN_ID, WEIGHT))
        assertTrue(GFitPreferences.healthTypeGrantedDate(app, BEN_ID, WEIGHT).time in before.time..after.time)
    }

    @Test
    fun healthPermissionsStepAsksAgainAfterDenyThenStartsTheUploadAndMovesOn() {
        // The step lists a single permission, for the steps subtype.
        val a = host(rs("h", """"c_type": "health_permissions", "c_permissions": [{"c_sub_type": "steps", "c_read_write": 1}]"""))
        val status = a.findViewById<TextView>(R.id.permission_status)
        // Next on the step layout's own bar opens the permission screen. The first answer signs in
        // and then denies.
        a.next(R.id.submit_bar)
        answer(a, true, false)
        // After a denial the step stays put, shows the required message and raises the not-granted
        // toast, so a second Next asks again.
        assertEquals(app.getString(R.string.md_gfit_permission_are_required), status.text)
        assertEquals(app.getString(R.string.md_gfit_permission_not_granted), ShadowToast.getTextOfLatestToast())
        a.next(R.id.submit_bar)
        answer(a, true)
        // Once access is granted, the step starts the upload service and saves an answer under its
        // id.
        assertEquals(GFitUploadService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(a.answers().containsKey("h"))
    }

    @Test
    fun optionalHealthPermissionsStepKeepsItsTitleAndCanBeSkippedAfterDeny() {
        val a = host(rs("h", """"c_type": "health_permissions", "c_name": "Health data", "c_optional": true, "c_permissions": [{"c_sub_type": "steps", "c_read_write": 1}]"""))
        val title = a.findViewById<TextView>(R.id.title)
        // An optional step still shows its c_name as a visible title.
        assertEquals(listOf("Health data", View.VISIBLE), listOf(title.text.toString(), title.visibility))
        a.next(R.id.submit_bar)
        answer(a, true, false)
        // After the denial, the negative action skips the optional step, and since it is the only
        // step, the host finishes.
        a.findViewById<SubmitBar>(R.id.submit_bar).negativeActionView.performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun healthPermissionsStepLeavesOutASubtypeOfNoKnownType() {
        val a = host(rs("h", """"c_type": "health_permissions", "c_permissions": [{"c_sub_type": "mood", "c_read_write": 3}, {"c_sub_type": "steps", "c_read_write": 1}]"""))
        a.next(R.id.submit_bar)
        // Two allows are enough, one for sign-in and one for access, so the unknown mood entry
        // adds no screen of its own.
        answer(a, true, true)
        assertTrue(a.answers().containsKey("h"))
    }

    @Test
    fun immediateUploadInTheForegroundRunsTheServiceAndPostsTheHistoryInBatches() {
        grant(mapOf(STEPS to true))
        val now = Date().time
        // 600 points one minute apart, going back ten hours from now.
        repeat(600) { history(DataType.TYPE_STEP_COUNT_DELTA, now - (it + 1) * 60_000L, 12f) }
        // true asks for an immediate upload, which starts GFitUploadService rather than scheduling
        // the job.
        uploader.startSamplesUpload(app, true)
        val started = shadowOf(app).nextStartedService
        assertEquals(GFitUploadService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(GFitUploadService::class.java, started).create().startCommand(0, 1).get()
        until("the service schedules its next run") {
            // Fails at once if the service stops itself without starting anything next, since the
            // uploads would then be cut short.
            assertFalse("stopped before the uploads ended", shadowOf(service).isStoppedBySelf && shadowOf(app).peekNextStartedService() == null)
            shadowOf(app).peekNextStartedService() != null
        }
        assertEquals(GFitDataTypeUploaderJob::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // 600 points go out in batches of at most 250: 250 + 250 + 100.
        assertEquals(listOf(250, 250, 100), batches())
        assertEquals(600, kept.size)
        val block = blocks(STEPS).single()
        // A single block covers the whole upload. It ends at or after now and starts no more than
        // 30 days after GOOGLE_FIT_RELEASE_DATE_MILLIS, so the walk back went nearly to that date.
        assertTrue(block.toMillis >= now && block.fromMillis - GFitUploadDelegate.GOOGLE_FIT_RELEASE_DATE_MILLIS in 0..30 * day)
    }

    @Test
    fun scheduledJobSkipsWhatPrecedesTheGrantUnlessHistoricalWalksBackRunsAgainAndStops() {
        // STEPS is granted without its history and WEIGHT with it.
        grant(mapOf(STEPS to false, WEIGHT to true))
        val now = Date().time
        // This step point is a day older than the grant and STEPS is not historical, so it is
        // never uploaded, as values() shows.
        history(DataType.TYPE_STEP_COUNT_DELTA, now - day, 500f)
        // Weights at 1, 400 and 800 days back. it / 100 is integer division (1 → 0, 400 → 4, 800 →
        // 8), so the values are 70, 74 and 78.
        listOf(1, 400, 800).forEach { history(DataType.TYPE_WEIGHT, now - it * day, 70f + it / 100) }
        uploader.startSamplesUpload(app, false)
        runJob()
        // Type and value of every kept document, sorted so that posting order does not matter.
        fun values() = kept.map { it["c_type"].asString + " " + it["c_value"].asString }.sorted()
        assertEquals(listOf("weight 70.0", "weight 74.0", "weight 78.0"), values())

        history(DataType.TYPE_WEIGHT, Date().time - 1, 69f)
        // A new point just before now, then 30 seconds of looper time, so the job's next run gets
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        runJob()
        assertEquals(listOf("weight 69.0", "weight 70.0", "weight 74.0", "weight 78.0"), values())
        // Still one block per type: each new span merged with the earlier one.
        assertEquals(1, blocks(STEPS).size)
        assertEquals(1, blocks(WEIGHT).size)

        uploader.stopSampleUpload(app)
        // After stopSampleUpload, the job started next still runs once, but it posts nothing and
        // schedules no further run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        runJob()
        // the later run read the new period, then walked back over what was uploaded (duplicate keys, counted as
        // uploaded) until its block merged with the earlier one; the run after the stop posted nothing
        assertEquals(listOf(1, 1, 1, 2, 1, 1), batches())
        assertNull(shadowOf(app).peekNextStartedService())
    }
}
