package com.lorvirix.axon.model.researchstack.steps.capture.barcode;

import org.researchstack.backbone.step.Step;

/**
 * Step model for RSBarcodeScannerLayout: the step's text is shown above the scanner.
 */
public class RSBarcodeScannerStep extends Step {

    public RSBarcodeScannerStep(String identifier) {
        super(identifier);
    }

    public String getStepText() {
        return getText();
    }

    @Override
    public Class getStepLayoutClass() {
        return RSBarcodeScannerLayout.class;
    }
}
