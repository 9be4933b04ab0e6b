// Stand-in for ResearchStack (not served): the view of one step; implementations have a (Context) constructor.
package org.researchstack.backbone.ui.step.layout;

import android.view.View;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;

public interface StepLayout {
    void initialize(Step step, StepResult result);

    View getLayout();

    /** Asked on Back: true when the layout handled it itself. */
    boolean isBackEventConsumed();

    void setCallbacks(StepCallbacks callbacks);
}
