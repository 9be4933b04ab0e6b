/*
 * Carries the data an instruction screen needs beyond a plain question step: an optional facet
 * whose file supplies the image, a description, and whether Bluetooth must be on before the user
 * continues. getStepLayoutClass ties the step to RSInstructionLayout, which reads all three
 * fields.
 */
package com.lorvirix.axon.model.researchstack.steps.instruction;

import com.lorvirix.cortex.model.contextobjects.Facet;

import org.researchstack.backbone.step.QuestionStep;

public class RSInstructionStep extends QuestionStep {

    public Facet stepFacet;
    public String stepDescription;
    /**
     * False unless set, in which case the layout uses the plain Next flow.
     */
    public boolean bluetoothRequired;

    public RSInstructionStep(String identifier) {
        super(identifier);
        // Marked required, though RSInstructionLayout hides the skip button whatever this flag
        // says.
        setOptional(false);
    }

    public void setFacet(Facet facet) {
        this.stepFacet = facet;
    }

    public Facet getFacet() {
        return stepFacet;
    }

    public void setDescription(String stepDescription) {
        this.stepDescription = stepDescription;
    }

    public String getDescription() {
        return stepDescription;
    }

    public void setBluetoothRequired(boolean bluetoothRequired) {
        this.bluetoothRequired = bluetoothRequired;
    }

    public boolean isBluetoothRequired() {
        return bluetoothRequired;
    }

    @Override
    public Class getStepLayoutClass() {
        return RSInstructionLayout.class;
    }
}
