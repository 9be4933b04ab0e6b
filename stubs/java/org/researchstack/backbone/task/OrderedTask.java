// Stand-in for ResearchStack (not served): a task that runs its steps in list order.
package org.researchstack.backbone.task;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;

import java.util.ArrayList;
import java.util.List;

public class OrderedTask extends Task {
    private final List<Step> steps;

    public OrderedTask(String identifier, List<Step> steps) {
        super(identifier);
        this.steps = new ArrayList<>(steps);
    }

    public List<Step> getSteps() {
        return steps;
    }

    @Override
    public Step getStepAfterStep(Step step, TaskResult result) {
        int next = step == null ? 0 : steps.indexOf(step) + 1;
        return next < steps.size() ? steps.get(next) : null;
    }

    @Override
    public Step getStepBeforeStep(Step step, TaskResult result) {
        int index = steps.indexOf(step);
        return index > 0 ? steps.get(index - 1) : null;
    }

    @Override
    public Step getStepWithIdentifier(String identifier) {
        for (Step step : steps) {
            if (step.getIdentifier().equals(identifier)) {
                return step;
            }
        }
        return null;
    }
}
