// Stand-in for the job dispatcher's driver: starts the job's service with its extras.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Starts the service itself after the window start, unlike the library, which asks Google Play
 * services.
 */
public class GooglePlayDriver implements Driver {
    private final Context context;

    public GooglePlayDriver(Context context) { this.context = context.getApplicationContext(); }

    @Override
    public boolean schedule(Job job) { return start(context, job.service, job.extras, job.trigger.windowStart); }

    static boolean start(Context context, Class<?> service, Bundle extras, int delaySeconds) {
        Intent intent = new Intent(context, service).putExtras(extras);
        if (delaySeconds <= 0) return context.startService(intent) != null;
        return new Handler(Looper.getMainLooper()).postDelayed(() -> context.startService(intent), delaySeconds * 1000L);
    }
}
