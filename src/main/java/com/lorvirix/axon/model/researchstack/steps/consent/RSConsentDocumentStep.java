package com.lorvirix.axon.model.researchstack.steps.consent;

import org.researchstack.backbone.step.Step;

/**
 * Marks a consent section among converted steps; the consent converter puts the section's visual
 * step in its place.
 */
public class RSConsentDocumentStep extends Step {
    public RSConsentDocumentStep(String identifier) {
        super(identifier);
    }
}
