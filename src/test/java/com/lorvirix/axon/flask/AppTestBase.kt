package com.lorvirix.axon.flask

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationActivity
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.stubs.backend.Backend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.KoinComponent
import org.koin.core.context.stopKoin
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app as Robolectric starts it (PatientApplication starts Koin), pointed at the backend
 * stand-in through the stored configuration, with English as the preferred locale.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PatientApplication::class)
abstract class AppTestBase : KoinComponent {
    val app: Application = RuntimeEnvironment.getApplication()
    var backend = Backend().start()
    val preferences get() = get<PatientAppPreferences>()

    @Before
    fun configure() {
        preferences.storeConfiguration(backend.baseUrl, backend.orgCode, backend.clientKey)
        preferences.preferredLocale = "en_US"
    }

    @After
    fun stop() {
        stopKoin()
        backend.stop()
    }

    /** Starts the launcher activity, as the launcher does or with an invite link. */
    fun launch(link: String? = null) =
        Robolectric.buildActivity(InitialConfigurationActivity::class.java, Intent(app, InitialConfigurationActivity::class.java).setData(link?.let(Uri::parse))).setup()

    /** Runs the main looper until [condition] holds (10 s at most). */
    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Waits until the screen shows [text]. */
    fun Activity.shows(text: String) = until { text in texts(window.decorView) }

    fun <T : View> Activity.view(id: Int): T = findViewById(id)

    fun <T> wait(block: suspend () -> T): T {
        val result = GlobalScope.async(Dispatchers.Main) { block() }
        until { result.isCompleted }
        return runBlocking { result.await() }
    }

    fun Activity.started(): String? = shadowOf(this).nextStartedActivity?.component?.shortClassName

    companion object {
        /** The texts shown under [view], in layout order. */
        fun texts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
            else -> emptyList()
        }
    }
}
