package com.lorvirix.axon.model.researchstack.tasks;

import com.lorvirix.axon.managers.branch.AxonBranchManager;

import java.util.List;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.OrderedTask;

/**
 * An ordered task whose branch manager may choose another next step from a step's answer.
 */
public class BranchManagedTask extends OrderedTask {
    private final AxonBranchManager manager;

    public BranchManagedTask(String identifier, List<Step> steps, AxonBranchManager manager) {
        super(identifier, steps);
        this.manager = manager;
    }

    @Override
    public Step getStepAfterStep(Step step, TaskResult result) {
        String next = step == null ? null : manager.getNextStepIdentifier(step.getIdentifier(), result);
        Step branched = next == null ? null : getStepWithIdentifier(next);
        return branched != null ? branched : super.getStepAfterStep(step, result);
    }

    /** The step shown before this one on the path that the answers take. */
    @Override
    public Step getStepBeforeStep(Step step, TaskResult result) {
        Step previous = null;
        Step shown = getStepAfterStep(null, result);
        for (int i = 0; i < getSteps().size() && shown != null && !shown.getIdentifier().equals(step.getIdentifier()); i++) {
            previous = shown;
            shown = getStepAfterStep(shown, result);
        }
        return previous;
    }
}
