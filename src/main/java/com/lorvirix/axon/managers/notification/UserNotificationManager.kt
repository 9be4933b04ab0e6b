package com.lorvirix.axon.managers.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.lorvirix.axon.R

object UserNotificationManager {
    /** The launch intent's extra that holds the reminded task's id. */
    const val EXTRA_TASK_ID = "extra_task_id"

    /** The app's launch intent with the task id; null when the app has no launcher activity. */
    @JvmStatic
    fun getAppLauncherIntent(context: Context, taskId: String): Intent? =
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.putExtra(EXTRA_TASK_ID, taskId)

    /** Creates the channel of the task reminders (API 26+; Axon.start calls it). */
    fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(
                    "CHANNEL_PENDING_TASKS_READY", context.getString(R.string.md_tasks_available), NotificationManager.IMPORTANCE_DEFAULT))
        }
    }
}
