/*
 * The README's start command runs it; surefire's default patterns leave it out of a plain
 * `mvn test`. It starts the backend stand-in, points the app at it through the stored configuration
 * (a setting), launches the launcher activity as Robolectric, the app's host here, does, and prints
 * what the screen shows at each step: it picks English, then joins the study on Welcome, and shows
 * the main screen (tabs and task list).
 */
package com.lorvirix.axon.flask

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.ui.main.MainActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AppRun : AppTestBase() {

    @Test
    fun run() {
        println("Backend stand-in at ${backend.baseUrl}; stored configuration: org ${backend.orgCode}")
        preferences.preferredLocale = null
        val activity = launch().get()
        var shown = emptyList<String>()
        var started: Intent? = null
        until {
            val screen = texts(activity.window.decorView)
            if (screen != shown) println("Screen: ${screen.joinToString(" | ")}")
            shown = screen
            val confirm = activity.findViewById<TextView?>(R.id.confirmAction)
            if (confirm != null && !confirm.isEnabled && "English (United States)" in screen) {
                println("Tap: English (United States), then ${confirm.text}")
                activity.findViewById<RecyclerView>(R.id.languagesRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
                confirm.performClick()
            }
            if ("Join the study" in screen && started == null) {
                println("Tap: Join the study")
                activity.findViewById<TextView>(R.id.joinButton).performClick()
                started = shadowOf(activity).nextStartedActivity
                println("Started: ${started?.component?.shortClassName}")
            }
            started != null
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        main.shows("Welcome and consent")
        println("Main screen: ${texts(main.window.decorView).joinToString(" | ")}")
    }
}
