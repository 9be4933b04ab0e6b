package com.lorvirix.axon.managers.uploader

import android.os.Looper
import com.google.android.gms.fitness.data.DataType
import com.lorvirix.axon.managers.uploader.HealthFitDataType.WEIGHT
import com.lorvirix.axon.managers.uploader.gfituploader.GFitPreferences
import java.time.Duration
import java.util.Date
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
        listOf(Float.NaN, 70f, 71f).forEachIndexed { i, value -> history(DataType.TYPE_WEIGHT, now - (3 - i) * 3_600_000L, value) }
        uploader.startSamplesUpload(app, false)
        runJob()
        // all three, refused; the oldest alone, refused; the next alone, kept; the rest together, kept
        assertEquals(listOf(3, 1, 1, 1), batches())
        assertEquals(listOf("70.0", "71.0"), kept.map { it["c_value"].asString })
        assertEquals(1, blocks(WEIGHT).size)
    }

    @Test
    fun aJobWithoutTheAccountsTokenEndsAtOnceAndIsNotRunAgain() {
        grant(mapOf(WEIGHT to true))
        history(DataType.TYPE_WEIGHT, Date().time - 1_000, 70f)
        GFitPreferences.saveJsonWebToken(app, BEN_ID, "")
        uploader.startSamplesUpload(app, false)
        runJob()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertNull(shadowOf(app).peekNextStartedService())
        assertEquals(emptyList<Int>(), batches())
    }
}
