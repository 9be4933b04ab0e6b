package com.lorvirix.axon.flask.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity
import com.lorvirix.axon.flask.ui.extensions.willRedirectToLaunchActivity

/**
 * The main screen, reached once the start-up configuration is done and the user joined the study
 * or signed in. It hosts [MainFragment] and hands it the results of the screens its pages start.
 */
class MainActivity : StyledAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // restored without the SDK's state: the start-up runs again from the launcher
        if (!willRedirectToLaunchActivity(savedInstanceState) && savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, MainFragment()).commit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        (supportFragmentManager.findFragmentById(android.R.id.content) as? MainFragment)?.handleActivityResult(requestCode, resultCode, data)
    }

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
