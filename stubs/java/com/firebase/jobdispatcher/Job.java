// Stand-in for the job dispatcher's Job; it runs once unless jobFinished asks again.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Here setRecurring(true) is ignored, while in the library it makes the job repeat.
 */
public class Job {
    String tag;
    Class<? extends JobService> service;
    Bundle extras = new Bundle();
    JobTrigger trigger = Trigger.NOW;

    public static final class Builder {
        private final Job job = new Job();

        public Builder setTag(String tag) { job.tag = tag; return this; }
        public Builder setService(Class<? extends JobService> service) { job.service = service; return this; }
        public Builder setExtras(Bundle extras) { job.extras = extras; return this; }
        public Builder setRecurring(boolean recurring) { return this; }
        public Builder setTrigger(JobTrigger trigger) { job.trigger = trigger; return this; }
        public Job build() { return job; }
    }
}
