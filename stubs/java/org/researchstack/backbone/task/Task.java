// Stand-in for ResearchStack (not served): a task, which hands out its steps in turn.
package org.researchstack.backbone.task;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;

import java.io.Serializable;

public abstract class Task implements Serializable {
    private final String identifier;

    public Task(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** The step after the given one (the first step for null), or null when the task is done. */
    public abstract Step getStepAfterStep(Step step, TaskResult result);

    /** The step before the given one, or null at the first step. */
    public abstract Step getStepBeforeStep(Step step, TaskResult result);

    public abstract Step getStepWithIdentifier(String identifier);
}
