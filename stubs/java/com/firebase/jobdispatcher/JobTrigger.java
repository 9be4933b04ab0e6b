// Stand-in for the job dispatcher's JobTrigger (seconds from scheduling to the run).
package com.firebase.jobdispatcher;

public class JobTrigger {
    final int windowStart;
    JobTrigger(int windowStart) { this.windowStart = windowStart; }
}
