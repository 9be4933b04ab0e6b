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
    private boolean hidden;
    private String hiddenDefaultValue;
    private int principalTextColor = 0xFF212121;
    private int secondaryTextColor = 0xFF616161;
    private int primaryColor = 0xFF1565C0;
    private int colorSecondary = 0xFF00796B;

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

    /** A hidden step is not asked: its body answers getHiddenDefaultValue(). */
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getHiddenDefaultValue() {
        return hiddenDefaultValue;
    }

    public void setHiddenDefaultValue(String hiddenDefaultValue) {
        this.hiddenDefaultValue = hiddenDefaultValue;
    }

    public int getPrincipalTextColor() {
        return principalTextColor;
    }

    public void setPrincipalTextColor(int principalTextColor) {
        this.principalTextColor = principalTextColor;
    }

    public int getSecondaryTextColor() {
        return secondaryTextColor;
    }

    public void setSecondaryTextColor(int secondaryTextColor) {
        this.secondaryTextColor = secondaryTextColor;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
    }

    public int getColorSecondary() {
        return colorSecondary;
    }

    public void setColorSecondary(int colorSecondary) {
        this.colorSecondary = colorSecondary;
    }
}
