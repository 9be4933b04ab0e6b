/*
 * Restarts the app from its launch activity in a fresh task, and lets onCreate detect a restore
 * that has no Axon task manager.
 */
package com.lorvirix.axon.flask.ui.extensions

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.lorvirix.axon.Axon

fun AppCompatActivity.redirectToLaunchActivity() {
    startActivity(packageManager.getLaunchIntentForPackage(packageName)?.apply {
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    })
    finish()
}

fun AppCompatActivity.willRedirectToLaunchActivity(savedInstanceState: Bundle?): Boolean {

    // A non-null bundle means the activity is being recreated from saved state.
    val willRedirect =
        savedInstanceState != null && Axon.sharedInstance().taskManager == null

    if (willRedirect) {
        redirectToLaunchActivity()
    }

    return willRedirect
}
