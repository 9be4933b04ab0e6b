// Stand-in for ResearchStack (not served): a step of a task, shown by its step layout class.
package org.researchstack.backbone.step;

import org.researchstack.backbone.ui.step.layout.SurveyStepLayout;

import java.io.Serializable;

public class Step implements Serializable {
    private final String identifier;
    private String title;
    private String text;
    private boolean optional = true;
    private Class stepLayoutClass = SurveyStepLayout.class;

    public Step(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    /** A class implementing StepLayout with a (Context) constructor. */
    public Class getStepLayoutClass() {
        return stepLayoutClass;
    }

    public void setStepLayoutClass(Class stepLayoutClass) {
        this.stepLayoutClass = stepLayoutClass;
    }

    /** No step is hidden here (a hidden one's body would answer getHiddenDefaultValue()). */
    public boolean isHidden() {
        return false;
    }

    public String getHiddenDefaultValue() {
        return null;
    }

    public int getPrincipalTextColor() {
        return 0xFF212121;
    }

    public int getSecondaryTextColor() {
        return 0xFF616161;
    }

    public int getPrimaryColor() {
        return 0xFF1565C0;
    }

    public int getColorSecondary() {
        return 0xFF00796B;
    }
}
