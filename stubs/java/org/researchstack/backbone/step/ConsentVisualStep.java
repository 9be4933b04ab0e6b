// Stand-in for ResearchStack (not served): one consent section, shown plainly as its title and summary.
package org.researchstack.backbone.step;

import org.researchstack.backbone.model.ConsentSection;

public class ConsentVisualStep extends Step {
    public ConsentVisualStep(String identifier) {
        super(identifier);
    }

    /** Takes the section's title, and its summary or else its content, as the step's title and text. */
    public void setSection(ConsentSection section) {
        setTitle(section.getTitle());
        setText(section.getSummary() != null ? section.getSummary() : section.getContent());
    }
}
