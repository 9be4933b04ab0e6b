// Stand-in for ResearchStack (not served): how a step layout hands its result to the task host.
package org.researchstack.backbone.ui.callbacks;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;

public interface StepCallbacks {
    int ACTION_PREV = -1;
    int ACTION_NEXT = 1;

    void onSaveStep(int action, Step step, StepResult result);
}
