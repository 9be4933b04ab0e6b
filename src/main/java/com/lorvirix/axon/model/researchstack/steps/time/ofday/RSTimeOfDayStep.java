/*
 * Holds the settings for a time-of-day question: its answer format, placeholder, and optional
 * default hour and minute. It names RSTimeOfDayBody as the body that renders it. Unset defaults
 * stay null, which the body reads as leaving the picker's own starting time in place.
 */
package com.lorvirix.axon.model.researchstack.steps.time.ofday;

import androidx.annotation.Nullable;

import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.step.QuestionStep;

public class RSTimeOfDayStep extends QuestionStep {

    public AnswerFormat answerFormat;
    public Integer defaultHour;
    public Integer defaultMinute;
    public String placeholder;

    public RSTimeOfDayStep(String identifier) {
        super(identifier);
    }

    @Override
    public AnswerFormat getAnswerFormat() {
        return answerFormat;
    }

    public Integer getDefaultHour() {
        return defaultHour;
    }

    public Integer getDefaultMinute() {
        return defaultMinute;
    }

    @Override
    public Class<?> getStepBodyClass() {
        return RSTimeOfDayBody.class;
    }

    @Override
    public String getPlaceholder() {
        return placeholder;
    }

    @Override
    public void setAnswerFormat(AnswerFormat answerFormat) {
        this.answerFormat = answerFormat;
    }

    public void setDefaultHour(@Nullable Number defaultHour) {
        // Accepts any Number and keeps its int value, so 9.7 becomes 9. A null argument clears the
        // default.
        this.defaultHour = defaultHour != null ? defaultHour.intValue() : null;
    }

    public void setDefaultMinute(@Nullable Number defaultMinute) {
        this.defaultMinute = defaultMinute != null ? defaultMinute.intValue() : null;
    }

    @Override
    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }
}
