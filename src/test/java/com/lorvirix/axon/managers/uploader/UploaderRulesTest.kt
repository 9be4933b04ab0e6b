/*
 * Checks the upload rules that hold on failing or limiting input, using the UploaderTestBase
 * helpers. The cases are: a refused batch split until the invalid sample is found, a job with no
 * token, a disable mid-run, an answer from the server that is not JSON, and the walk back through
 * history ending beside an older block. Each test grants read access, writes history, starts the
 * scheduled upload and runs the job. It then reads the batch sizes posted, the documents kept and
 * the blocks stored.
 */
package com.lorvirix.axon.managers.uploader

import android.os.Looper
import com.google.android.gms.fitness.data.DataType
import com.lorvirix.axon.managers.uploader.HealthFitDataType.STEPS
import com.lorvirix.axon.managers.uploader.HealthFitDataType.WEIGHT
import com.lorvirix.axon.managers.uploader.gfituploader.GFitDataTypeUploaderJob
import com.lorvirix.axon.managers.uploader.gfituploader.GFitPreferences
import com.lorvirix.axon.managers.uploader.gfituploader.GFitUploadBlock
import com.lorvirix.axon.managers.uploader.gfituploader.GFitUploadDelegate
import java.time.Duration
import java.util.Date
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules that the health-data upload rests on. */
class UploaderRulesTest : UploaderTestBase() {

    @Test
    fun aBatchWithAnInvalidSampleIsRetriedOneByOneAndOnlyThatSampleIsDropped() {
        grant(mapOf(WEIGHT to true))
        val now = Date().time
        // Points one hour apart, from five hours back (index 0) to one hour back (index 4). The
        // NaN values at indexes 0 and 3 are the samples that get refused.
        listOf(Float.NaN, 70f, 71f, Float.NaN, 72f).forEachIndexed { i, value -> history(DataType.TYPE_WEIGHT, now - (5 - i) * 3_600_000L, value) }
        uploader.startSamplesUpload(app, false)
        runJob()
        // all five, refused; the oldest alone, refused; the next alone, kept; the other three, refused; then from the
        // newest: kept; the two left, refused; the invalid one alone, refused; the last one alone, kept
        assertEquals(listOf(5, 1, 1, 3, 1, 2, 1, 1), batches())
        assertEquals(listOf("70.0", "72.0", "71.0"), kept.map { it["c_value"].asString })
        // The refused samples leave no gap: the whole period ends up as one block.
        assertEquals(1, blocks(WEIGHT).size)
    }

    @Test
    fun aJobWithoutTheAccountsTokenEndsAtOnceAndIsNotRunAgain() {
        grant(mapOf(WEIGHT to true))
        history(DataType.TYPE_WEIGHT, Date().time - 1_000, 70f)
        // An empty token is saved for BEN_ID, and the job then ends without posting.
        GFitPreferences.saveJsonWebToken(app, BEN_ID, "")
        uploader.startSamplesUpload(app, false)
        runJob()
        // Sixty seconds of looper time would start a rescheduled job if one had been scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertNull(shadowOf(app).peekNextStartedService())
        assertEquals(emptyList<Int>(), batches())
    }

    @Test
    fun aDisableStopsTheChunksLeftAndAnAnswerThatIsNoJsonEndsTheRunForARetry() {
        grant(mapOf(STEPS to true))
        repeat(600) { history(DataType.TYPE_STEP_COUNT_DELTA, Date().time - (it + 1) * 60_000L, 12f) }
        uploader.startSamplesUpload(app, false)
        val job = runJob(toTheEnd = false)
        // The job is left running until the first 250-sample batch is kept, so the disable arrives
        // while chunks remain.
        until("a batch is kept") { kept.size == 250 }
        uploader.stopSampleUpload(app)
        until("the job finishes") { shadowOf(job).isStoppedBySelf }
        assertEquals(listOf(250), batches())
        assertNull(shadowOf(app).peekNextStartedService())

        // A server that answers every request with 502 and an HTML body, so the answer cannot be
        // parsed as JSON.
        val page = MockWebServer().apply { dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(502).setBody("<html>") } }
        // Reconfigured against that server with the token "token"; the other arguments match the
        // base setup.
        uploader.configureSampleUploader(app, login(BEN, BEN_PASSWORD).first!!, "token", backend.clientKey, page.url("").toString().trimEnd('/'))
        uploader.startSamplesUpload(app, false)
        runJob()
        assertEquals(1, page.requestCount)
        // The failed run keeps nothing more than the first 250, and after 30 seconds the job is
        // started again to retry.
        assertEquals(250, kept.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(GFitDataTypeUploaderJob::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        page.shutdown()
    }

    @Test
    fun theWalkBackThroughHistoryStopsAtTheReleaseDateBesideAnOlderBlock() {
        grant(mapOf(STEPS to true))
        val release = GFitUploadDelegate.GOOGLE_FIT_RELEASE_DATE_MILLIS
        // An older STEPS block that ends 50 days before the release-date constant.
        GFitPreferences.saveNewUploadBlock(app, BEN_ID, GFitUploadBlock(STEPS, Date(release - 60 * day), Date(release - 50 * day)))
        uploader.startSamplesUpload(app, false)
        runJob()
        // The walk back stops at the release date, so the new block sits beside the older one
        // instead of merging, which makes two blocks.
        assertEquals(2, blocks(STEPS).size)
    }
}
