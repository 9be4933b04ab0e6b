/*
 * Sets up each test: a Robolectric Application, a started Backend, and before each test a Koin
 * graph from modules with SessionInfo pointed at that Backend, all torn down after the test.
 * waitUntil and await let callback-based commands be tested in line by running the main looper
 * while polling. Subclasses can override modules to change the graph.
 */
package com.lorvirix.cortex

import android.app.Application
import android.os.Looper
import com.lorvirix.cortex.api.commands.account.AccountLoginCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.di.cortexModule
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.stubs.backend.Backend
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinComponent
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the backend stand-in and Koin as the app does, pointed at the stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class CortexTestBase : KoinComponent {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test method, so each test gets its own Backend.
     */
    val backend = Backend().start()
    /**
     * A getter, so an override in a subclass is used each time Koin starts.
     */
    open val modules get() = listOf(cortexModule)

    @Before
    fun startCortex() {
        startKoin {
            androidContext(app)
            modules(modules)
        }
        // Set after startKoin because SessionInfo comes from the graph; tests that restart Koin
        // call this method again to point the new graph at the same backend.
        get<SessionInfo>().apply {
            baseUrl = backend.baseUrl
            orgCode = backend.orgCode
            clientKey = backend.clientKey
        }
    }

    @After
    fun stop() {
        // Koin stops first, so no work from the graph is left pointing at a stopped backend.
        stopKoin()
        backend.stop()
    }

    /** Waits up to ten seconds until [done], letting the main looper run meanwhile. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            // Runs tasks queued on Robolectric's main looper, so callbacks posted there are
            // delivered while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Runs a call and waits for its callback. */
    fun <T> await(call: (ObjectFaultCallback<T>) -> Unit): Pair<T?, Fault?> {
        val answer = AtomicReference<Pair<T?, Fault?>>()
        // Stores the pair when the callback fires; a second callback would replace the first.
        call(ObjectFaultCallback { result, fault -> answer.set(result to fault) })
        waitUntil { answer.get() != null }
        // If no callback arrives within the ten seconds, the answer is still null and the test
        // fails with no callback.
        return answer.get() ?: throw AssertionError("no callback")
    }

    fun login(email: String, password: String) = await<Account> { get<AccountLoginCommand>().execute(email, password, it) }

    companion object {
        const val ADA = "ada@example.org"
        const val ADA_PASSWORD = "ada-secret-1"
        const val BEN = "ben@example.org"
        const val BEN_PASSWORD = "ben-secret-2"
        const val BEN_ID = "5f1a000000000000000000a2"
        const val STUDY_ID = "5f1a000000000000000000c1"
    }
}
