package com.lorvirix.axon.flask.ui.main

import android.app.Activity
import android.content.Intent
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity

/**
 * The main screen, reached once the start-up configuration is done and the user joined the study
 * or signed in.
 */
class MainActivity : StyledAppCompatActivity() {

    /** A screen that may handle back itself: true when it did. */
    interface OnBackPressedListener {
        fun onBackPressed(): Boolean
    }

    companion object {
        /** Opens the main screen in a new task, in place of [activity]. */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            activity.finish()
        }
    }
}
