// Stand-in for the job dispatcher's JobParameters.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Only extras here; the library's parameters also give tag and trigger.
 */
public class JobParameters {
    private final Bundle extras;
    final int startId;

    JobParameters(Bundle extras, int startId) {
        this.extras = extras;
        this.startId = startId;
    }

    public Bundle getExtras() { return extras; }
}
