package com.lorvirix.axon.model.researchstack.steps.time.date;

import java.util.Date;

import org.researchstack.backbone.step.QuestionStep;

/**
 * Question step for RSDatetimeBody. The bounds are local instants; the default date is the
 * picker's selection, a local date and time written as UTC.
 */
public class RSDateTimeStep extends QuestionStep {

    private final boolean dateOnly;
    private final Date minDate;
    private final Date maxDate;
    private final Date defaultDate;

    public RSDateTimeStep(String identifier, boolean dateOnly, Date minDate, Date maxDate, Date defaultDate) {
        super(identifier);
        this.dateOnly = dateOnly;
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.defaultDate = defaultDate;
    }

    public boolean getDateOnly() {
        return dateOnly;
    }

    public Date getMinDate() {
        return minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public Date getDefaultDate() {
        return defaultDate;
    }

    @Override
    public Class<?> getStepBodyClass() {
        return RSDatetimeBody.class;
    }
}
