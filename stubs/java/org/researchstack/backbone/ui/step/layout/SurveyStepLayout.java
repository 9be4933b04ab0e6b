// Stand-in for ResearchStack (not served): the plain survey screen. A question step's StepBody sits in
// a LinearLayout between the step's text (id description) and a SubmitBar (id rsb_submit_bar); any other
// step is shown as title, text and Next.
package org.researchstack.backbone.ui.step.layout;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.researchstack.backbone.R;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.ConsentDocumentStep;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.ui.views.SubmitBar;

public class SurveyStepLayout extends LinearLayout implements StepLayout {
    private StepCallbacks callbacks;

    public SurveyStepLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    public void initialize(Step step, StepResult result) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.rsb_step_layout, this, true);
        ((TextView) findViewById(R.id.rsb_step_title)).setText(step.getTitle());
        String text = step.getText();
        ((TextView) findViewById(R.id.description)).setText(step instanceof ConsentDocumentStep ? Html.fromHtml(text) : text);
        SubmitBar submitBar = findViewById(R.id.rsb_submit_bar);
        // A step that is not a QuestionStep is shown here as title, text and Next, whereas
        // ResearchStack's SurveyStepLayout throws for such a step.
        Class<?> bodyClass = step instanceof QuestionStep ? ((QuestionStep) step).getStepBodyClass() : null;
        if (bodyClass == null) {
            submitBar.getNegativeActionView().setVisibility(GONE);
            submitBar.setPositiveAction(view -> {
                StepResult<Boolean> seen = new StepResult<>(step);
                seen.setResult(true);
                callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, seen);
            });
            return;
        }
        StepBody body;
        try {
            body = (StepBody) bodyClass.getConstructor(Step.class, StepResult.class).newInstance(step, result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + bodyClass, e);
        }
        // the bar is set up before the body's view, which may take its actions over
        submitBar.getNegativeActionView().setVisibility(step.isOptional() ? VISIBLE : GONE);
        submitBar.setNegativeAction(view -> callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, body.getStepResult(true)));
        submitBar.setPositiveAction(view -> {
            BodyAnswer answer = body.getBodyAnswerState();
            if (answer.isValid()) {
                callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, body.getStepResult(false));
            } else {
                Toast.makeText(getContext(), answer.getString(getContext()), Toast.LENGTH_SHORT).show();
            }
        });
        View bodyView = body.getBodyView(StepBody.VIEW_TYPE_DEFAULT, inflater, this);
        ((LinearLayout) findViewById(R.id.rsb_step_body)).addView(bodyView);
    }

    @Override
    public View getLayout() {
        return this;
    }

    /**
     * This answers false without saving, so the stub host goes back with no result, whereas
     * ResearchStack's SurveyStepLayout first sends ACTION_PREV with the body's current result.
     */
    @Override
    public boolean isBackEventConsumed() {
        return false;
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
