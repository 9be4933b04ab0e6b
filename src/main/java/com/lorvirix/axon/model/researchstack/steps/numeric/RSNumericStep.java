/*
 * Holds the settings of a numeric question: answer format, optional bounds kept in both int and
 * float form, units, a decimal flag and an optional device type. It names RSNumericBody as the
 * body that shows the question and checks the answer.
 */
package com.lorvirix.axon.model.researchstack.steps.numeric;

import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.step.QuestionStep;

/**
 * Represents a numeric step type in the Task model that can be used
 * for questions that require a numeric user input
 *
 */
public class RSNumericStep extends QuestionStep {

    public AnswerFormat answerFormat;

    /**
     * A bound that is not set stays null in both forms; the body checks only the float form to
     * decide whether a bound exists.
     */
    public Integer minimumInt = null;
    public Float   minimumFloat = null;
    public Integer maximumInt = null;
    public Float   maximumFloat = null;

    public String units;
    public boolean isDecimal;

    /**
     * When non-null, RSNumericBody uses the Bluetooth scale flow in place of a typed entry field.
     */
    public String deviceType;

    public RSNumericStep(String identifier, AnswerFormat answerFormat) {
        super(identifier);
        this.answerFormat = answerFormat;
    }

    @Override
    public AnswerFormat getAnswerFormat() {
        return answerFormat;
    }

    @Override
    public Class<?> getStepBodyClass() {
        return RSNumericBody.class;
    }

    public Integer getMinimumInt() {
        return minimumInt;
    }

    @SuppressWarnings("unused")
    public void setMinimum(Number min) {
        this.minimumInt = min.intValue();
        this.minimumFloat = min.floatValue();
    }

    public Float getMinimumFloat() {
        return minimumFloat;
    }

    public Integer getMaximumInt() {
        return maximumInt;
    }

    @SuppressWarnings("unused")
    public void setMaximum(Number max) {
        this.maximumInt = max.intValue();
        this.maximumFloat = max.floatValue();
    }

    public Float getMaximumFloat() {
        return maximumFloat;
    }

    public String getUnits() {
        return units;
    }

    @SuppressWarnings("unused")
    public void setUnits(String units) {
        this.units = units;
    }

    public boolean isDecimal() {
        return isDecimal;
    }

    @SuppressWarnings("unused")
    public void setIsDecimal(boolean isDecimal) {
        this.isDecimal = isDecimal;
    }

    public String getDeviceType() {
        return deviceType;
    }
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
