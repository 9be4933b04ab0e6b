/*
 * Models one scheduled task reminder (task id, message, days to skip and times of day) and turns
 * it into an Android notification; the task id also serves as the storage name and, reduced to its
 * digits, as a numeric id. getAsAndroidNotification picks a single-task or grouped title and body,
 * posts on the pending-tasks channel and attaches a launch intent only when one is available.
 */
package com.lorvirix.axon.managers.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.lorvirix.axon.R;

import java.util.List;

import org.researchstack.backbone.utils.LocaleUtils;

public class TaskNotification {

    public static final int MAX_ID_INT_LENGTH = 8;

    public String taskId;
    public String message;
    public int skipDays;
    public List<String> scheduleTimeOfDays;

    public TaskNotification(String taskId, String message, int skipDays, List<String> scheduleTimeOfDays) {
        this.taskId = taskId;
        this.message = message;
        this.skipDays = skipDays;
        this.scheduleTimeOfDays = scheduleTimeOfDays;
    }

    public String getStorageName() {
        return taskId;
    }

    // keeps only the digits of the task id, cut to MAX_ID_INT_LENGTH, as a number
    public static int getTransformedTaskIdToOnlyNumbers(String taskId) {

        String numbersOnly = taskId.replaceAll("[^0-9]", "");
        // Eight digits keep the value below Integer.MAX_VALUE, e.g. "a1234567890" becomes
        // "12345678".
        if(numbersOnly.length() > MAX_ID_INT_LENGTH) {
            numbersOnly = numbersOnly.substring(0, MAX_ID_INT_LENGTH);
        }

        // For "task-12ab34" this yields 1234; an id with no digits leaves an empty string, on
        // which Integer.valueOf throws NumberFormatException.
        return Integer.valueOf(numbersOnly);
    }

    public Notification getAsAndroidNotification(@NonNull Context context, boolean isMultipleAlert) {

        // A grouped alert replaces both the title and this task's own message with shared
        // localized strings, so the body no longer names one task.
        String title = isMultipleAlert ? LocaleUtils.getLocalizedString(context, R.string.md_tasks_available) : LocaleUtils.getLocalizedString(context, R.string.md_task_available);
        String body = isMultipleAlert ? LocaleUtils.getLocalizedString(context, R.string.md_task_compound_message) : message;

        Intent afterClickIntent = UserNotificationManager.getAppLauncherIntent(context, taskId);

        NotificationCompat.Builder pendingTasksNoteBuilder =
                new NotificationCompat.Builder(context, "CHANNEL_PENDING_TASKS_READY")
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // The notification is still built, without a tap action, when no launcher intent is
        // returned.
        if (afterClickIntent != null) {
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, afterClickIntent, 0);
            pendingTasksNoteBuilder.setContentIntent(pIntent);
        }

        return pendingTasksNoteBuilder.build();
    }

    public int getTaskIdNumber() {
        return getTransformedTaskIdToOnlyNumbers(taskId);
    }

    public String getMessage() {
        return message;
    }

    public List<String> getScheduleTimeOfDays() {
        return scheduleTimeOfDays;
    }

    public int getSkipDays() {
        return skipDays;
    }

    public String getTaskId() {
        return taskId;
    }
}
