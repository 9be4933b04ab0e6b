// Stand-in for ResearchStack (not served): a form, shown plainly (title, text, Next).
package org.researchstack.backbone.step;

public class FormStep extends Step {
    public FormStep(String identifier, String title, String text) {
        super(identifier);
        setTitle(title);
        setText(text);
    }
}
