package com.lorvirix.axon.model.researchstack.steps.consent;

import org.researchstack.backbone.step.Step;

/**
 * Marks the consent review among converted steps; the consent converter adds its own review and
 * signature steps instead.
 */
public class RSConsentSignatureStep extends Step {
    public RSConsentSignatureStep(String identifier) {
        super(identifier);
    }
}
