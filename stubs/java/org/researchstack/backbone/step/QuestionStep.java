// Stand-in for ResearchStack (not served): a step whose StepBody class asks one question.
package org.researchstack.backbone.step;

import org.researchstack.backbone.answerformat.AnswerFormat;

public class QuestionStep extends Step {
    private AnswerFormat answerFormat;
    private String placeholder;
    private String question;

    public QuestionStep(String identifier) {
        super(identifier);
    }

    public AnswerFormat getAnswerFormat() {
        return answerFormat;
    }

    public void setAnswerFormat(AnswerFormat answerFormat) {
        this.answerFormat = answerFormat;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    /** A StepBody class with a (Step, StepResult) constructor, or null for a step shown plainly. */
    public Class<?> getStepBodyClass() {
        return null;
    }
}
