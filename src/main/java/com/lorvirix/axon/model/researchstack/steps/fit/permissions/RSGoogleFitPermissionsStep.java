/*
 * Step model for the health-permissions question. It carries the converted permission list and the
 * description to RSGoogleFitPermissionsLayout, which ResearchStack reaches through
 * getStepLayoutClass.
 */
package com.lorvirix.axon.model.researchstack.steps.fit.permissions;

import com.lorvirix.axon.model.GoogleFit.MDPermission;

import java.util.List;

import org.researchstack.backbone.step.QuestionStep;

/**
 * Step model for RSGoogleFitPermissionsLayout: the health-data permissions it asks for and an
 * HTML description.
 */
public class RSGoogleFitPermissionsStep extends QuestionStep {

    private final List<MDPermission> permissions;
    private final String description;

    public RSGoogleFitPermissionsStep(String identifier, List<MDPermission> permissions, String description) {
        super(identifier);
        // The list is kept as passed, not copied, so later changes to the caller's list show
        // through getPermissions.
        this.permissions = permissions;
        this.description = description;
    }

    public List<MDPermission> getPermissions() {
        return permissions;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public Class getStepLayoutClass() {
        return RSGoogleFitPermissionsLayout.class;
    }
}
