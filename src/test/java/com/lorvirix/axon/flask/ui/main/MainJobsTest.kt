/*
 * Tests the main screen as start-up opens it. It covers tabs, titles, the toolbar colour and the
 * task badge, running a task and sending its answers, changing the language from Profile, and
 * closing on a bad study configuration. main() goes through the launcher first, then builds
 * MainActivity from the exact intent the launcher started. Activities that are started for a
 * result run separately, and their results are handed back with receiveResult.
 */
package com.lorvirix.axon.flask.ui.main

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorvirix.axon.Axon
import com.lorvirix.axon.flask.AppJobsTest.Companion.BEN
import com.lorvirix.axon.flask.AppJobsTest.Companion.BEN_PASSWORD
import com.lorvirix.axon.flask.AppTestBase
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.ui.languageselection.LanguageSelectionActivity
import com.lorvirix.axon.model.researchstack.next
import com.lorvirix.axon.model.researchstack.parcelled
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.get
import org.researchstack.backbone.ui.ViewTaskActivity
import org.researchstack.backbone.ui.ViewWebDocumentActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J9, J10, J5, J11: the main screen as the start-up opens it, against the backend stand-in. */
class MainJobsTest : AppTestBase() {

    /** The main screen after joining on Welcome, or after signing in as Ben (a returning user). */
    private fun main(signIn: Boolean = false): MainActivity {
        // Logging in through the repository before launching is what makes the launcher show Sign
        // in instead of Welcome.
        if (signIn) assertNull(wait { get<UserRepository>().login(BEN, BEN_PASSWORD) })
        val start = launch().get()
        if (signIn) {
            start.shows("Sign in")
            start.view<EditText>(R.id.emailField).setText(BEN)
            start.view<EditText>(R.id.passwordField).setText(BEN_PASSWORD)
            start.click(R.id.signInButton)
        } else {
            start.shows("Join the study")
            start.click(R.id.joinButton)
        }
        var intent: Intent? = null
        // nextStartedActivity takes the intent off the queue, so it is kept in the same poll that
        // finds it.
        until { shadowOf(start).nextStartedActivity?.also { intent = it } != null }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun Activity.click(id: Int) = view<View>(id).performClick()

    /**
     * Titles of the bottom bar's menu items, in menu order.
     */
    private fun Activity.tabs() = view<BottomNavigationView>(R.id.bottomBar).menu.let { m -> (0 until m.size()).map { m.getItem(it).title.toString() } }

    /**
     * Depth-first search of shown views for a TextView whose text equals the given one; hidden
     * subtrees are skipped.
     */
    private fun View.shown(text: String): TextView? = when {
        !isShown -> null
        this is TextView && this.text == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).shown(text) }
        else -> null
    }

    /** Taps the list row that shows [text]. */
    private fun Activity.tap(text: String) {
        shows(text)
        val row = window.decorView.shown(text)!!
        // The row must be a direct child of a ListView, or this cast fails.
        val list = row.parent as ListView
        // Child indices count only the visible rows, so firstVisiblePosition is added to get the
        // adapter position. For example, child 2 with the list scrolled to position 5 is item 7.
        list.performItemClick(row, list.firstVisiblePosition + list.indexOfChild(row), 0)
    }

    @Test
    fun theTabsShowTheirPagesTitlesAndTheTaskCount() {
        main().apply {
            // Before sign-in there is one public task, so once the page has loaded the badge reads
            // 1.
            until { findViewById<TextView>(R.id.badgeText)?.text == "1" }
            assertEquals(listOf("Tasks", "Profile"), tabs())
            shows("Welcome and consent")
            assertEquals("Tasks", supportActionBar!!.title)
            // The toolbar background is a plain ColorDrawable here, so its colour can be read
            // directly.
            assertEquals(0xFF00796B.toInt(), (view<View>(R.id.toolbar).background as ColorDrawable).color)
            click(R.id.menu_profile)
            shows("English (United States)")
            assertEquals("Profile", supportActionBar!!.title)
            // The selected tab is stored in preferences.
            assertEquals(R.id.menu_profile, preferences.currentMainTabId)
        }
        // signed in: the group's tasks, and Resources, which opens a resource
        main(signIn = true).apply {
            // Signing in adds a Resources tab between Tasks and Profile.
            assertEquals(listOf("Tasks", "Resources", "Profile"), tabs())
            shows("Daily check")
            click(R.id.menu_resources)
            tap("About the study")
            val opened = shadowOf(this).nextStartedActivity
            assertEquals(ViewWebDocumentActivity::class.java.name, opened.component!!.className)
            // Tapping a resource starts ViewWebDocumentActivity with the document's content in its
            // KEY_CONTENT extra.
            assertTrue(opened.getStringExtra(ViewWebDocumentActivity.KEY_CONTENT)!!.contains("What the study is for."))
        }
    }

    @Test
    fun aTappedTaskRunsItsStepsAndTheAnswersReachTheBackend() {
        val main = main()
        main.tap("Welcome and consent")
        // The task activity was started for a result, and its intent is run here in its own
        // activity.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val host = Robolectric.buildActivity(ViewTaskActivity::class.java, request.parcelled()).setup().get()
        // The first step goes on through the submit bar and four more through next(), five in all,
        // matching the five step responses checked below.
        host.next(R.id.submit_bar)
        repeat(4) { host.next() }
        // Handing the result back makes the main screen send the answers and reload while its
        // loading container shows.
        shadowOf(main).receiveResult(request, shadowOf(host).resultCode, shadowOf(host).resultIntent)
        until { !main.view<View>(R.id.mainLoadingContainer).isShown }
        // sent, then the list read again
        val paths = backend.takeRequests().map { "${it.method} ${it.requestUrl!!.encodedPath.substringAfter("/v2/")}" }
        assertEquals(listOf("POST c_task_responses", "GET c_groups", "GET c_tasks"), paths.dropWhile { !it.startsWith("POST") }.take(3))
        val response = backend.store.getValue("c_task_responses").single()
        assertEquals("5f1a0000000000000000d001", response["c_task"].asString)
        // The stored response belongs to the public task and to the repository's public user id.
        assertEquals(get<UserRepository>().publicUserId, response["c_public_user"].asString)
        assertEquals(5, response["c_step_responses"].asJsonArray.size())
    }

    @Test
    fun profileChangesTheLanguageAndTheTabsFollow() {
        val main = main()
        main.click(R.id.menu_profile)
        main.shows("English (United States)")
        main.click(R.id.changeLanguageButton)
        val request = shadowOf(main).nextStartedActivityForResult.intent
        // Profile opens the language list in its profile style, passed inside the extra_arguments
        // bundle.
        assertEquals(LanguageSelectionActivity.PROFILE_STYLE, request.getBundleExtra("extra_arguments")!!.getInt(LanguageSelectionActivity.SELECTION_STYLE))
        val language = Robolectric.buildActivity(LanguageSelectionActivity::class.java, request).setup().get()
        language.shows("Español (España)")
        // Position 1 is the Spanish row, and the result intent carries es_ES.
        language.view<RecyclerView>(R.id.languagesRecyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        language.click(R.id.confirmAction)
        assertEquals("es_ES", shadowOf(language).resultIntent.getStringExtra("locale_extra"))
        shadowOf(main).receiveResult(request, shadowOf(language).resultCode, shadowOf(language).resultIntent)
        // The tabs switch to Spanish as soon as the result arrives, without rebuilding the
        // activity.
        assertEquals(listOf("Tareas", "Perfil"), main.tabs())
        main.shows("español (España)")
        main.shows("Cambiar el idioma")
    }

    @Test
    fun aBadConfigurationClosesTheAppAndALostSdkRestartsFromTheLauncher() {
        // An invalid primary colour makes the main screen finish with a toast instead of staying
        // open.
        backend.store.getValue("c_studies")[0].addProperty("c_color_primary", "not a colour")
        val main = main()
        until { main.isFinishing }
        assertEquals("The study's configuration is not valid.", ShadowToast.getTextOfLatestToast())
        // the SDK's state is gone (here: a start that failed) when the screen is restored
        assertNotNull(wait { Axon.start(app, backend.baseUrl, backend.orgCode, "no-key") })
        // Passing a Bundle to create makes this a restore from saved state rather than a fresh
        // launch.
        val restored = Robolectric.buildActivity(MainActivity::class.java).create(Bundle()).get()
        assertEquals(".ui.initialconfiguration.InitialConfigurationActivity", restored.started())
        assertTrue(restored.isFinishing)
    }
}
