/*
 * Shows a time-of-day question as an inline TimePicker, with no dialog. When the result is
 * collected, the picker's hour and minute become a colon-joined answer. getBodyView sets the
 * picker from a saved answer if there is one, and otherwise from the step's default hour and
 * minute. getStepResult reads the picker back, so it needs getBodyView to have run first. The step
 * is flagged non-empty from construction and always reports a valid answer.
 */
package com.lorvirix.axon.model.researchstack.steps.time.ofday;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorvirix.axon.R;
import com.lorvirix.axon.utils.AxonUtils;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;

public class RSTimeOfDayBody implements StepBody {

    public RSTimeOfDayStep step;
    public StepResult<String> result;

    public TimePicker timePicker;

    public RSTimeOfDayBody(Step step, StepResult result) {
        this.step = (RSTimeOfDayStep) step;
        this.result = result != null ? result : new StepResult<>(step);
        isStepEmpty.postValue(false);
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        return BodyAnswer.VALID;
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        // Inflate the content
        View bodyView = inflater.inflate(R.layout.md_body_time_step, parent, false);
        Context context = parent.getContext();

        timePicker = bodyView.findViewById(R.id.time_picker);

        TextView question = bodyView.findViewById(R.id.question);
        question.setText(step.getQuestion());
        question.setTextColor(step.getPrincipalTextColor());

        // Styling time picker with a helper util
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AxonUtils.styleTimePicker(context, timePicker);
        }

        // A saved answer wins over the defaults. It must be an hour and a minute joined by a
        // colon, as getStepResult writes it, or parsing throws. A null default leaves that picker
        // field at its own starting value.
        if(!(result.getResults().size() > 0) || (result.getResults().get("answer") == null)) {
            if(step.getDefaultHour() != null) {
                timePicker.setCurrentHour(step.getDefaultHour());
            }

            if(step.getDefaultMinute() != null) {
                timePicker.setCurrentMinute(step.getDefaultMinute());
            }
        } else {
            String[] hourMinute = result.getResults().get("answer").split(":");
            // setCurrentHour takes a 24-hour value, so a saved 19:05 shows as 19 and 5.
            timePicker.setCurrentHour(Integer.parseInt(hourMinute[0]));
            timePicker.setCurrentMinute(Integer.parseInt(hourMinute[1]));
        }

        Resources resources = parent.getResources();
        ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_left);
        layoutParams.rightMargin = resources.getDimensionPixelSize(R.dimen.md_step_margin_right);
        bodyView.setLayoutParams(layoutParams);

        return bodyView;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        if(skipped) {
            result.setResult(null);
        } else {
            // Reads the picker's current 24-hour hour and minute, passes each through
            // AxonUtils.padWithZero, and joins them with a colon. The result is written only when
            // the step is not skipped.
            result.setResult(String
                    .format("%s:%s",
                            AxonUtils.padWithZero(String.valueOf(timePicker.getCurrentHour())),
                            AxonUtils.padWithZero(String.valueOf(timePicker.getCurrentMinute()))));
        }
        return result;
    }
}
