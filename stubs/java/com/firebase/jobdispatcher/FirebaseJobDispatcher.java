// Stand-in for the job dispatcher: hands jobs to its driver.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) { this.driver = driver; }
    public Job.Builder newJobBuilder() { return new Job.Builder(); }

    public void mustSchedule(Job job) {
        if (!driver.schedule(job)) throw new IllegalStateException("cannot schedule " + job.tag);
    }
}
