// Stand-in for the job dispatcher's Trigger; a job runs at its window's start.
package com.firebase.jobdispatcher;

public class Trigger {
    public static final JobTrigger NOW = new JobTrigger(0);

    public static JobTrigger executionWindow(int windowStart, int windowEnd) { return new JobTrigger(windowStart); }
}
