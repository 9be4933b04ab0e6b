// Stand-in for the job dispatcher's JobService: each service start runs onStartJob.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * A reschedule restarts the service after a fixed 30 seconds, where the library applies the job's
 * retry strategy.
 */
public abstract class JobService extends Service {
    public static final int RESCHEDULE_DELAY_SECONDS = 30;

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        JobParameters params = new JobParameters(extras == null ? new Bundle() : extras, startId);
        if (!onStartJob(params)) jobFinished(params, false);
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters params, boolean needsReschedule) {
        if (needsReschedule) GooglePlayDriver.start(getApplicationContext(), getClass(), params.getExtras(), RESCHEDULE_DELAY_SECONDS);
        stopSelfResult(params.startId);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
