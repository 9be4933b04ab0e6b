// Stand-in for the job dispatcher's Driver.
package com.firebase.jobdispatcher;

public interface Driver {
    boolean schedule(Job job);
}
