/*
 * Turns the SDK's step models into ResearchStack steps that a task can show.
 * convertLorvirixStepsToRSSteps walks the steps in order and asks convert for the RS step of each
 * step's type. It then sets the shared title, optional flag and text on that step, while convert
 * copies only the settings specific to each kind. A step whose type has no case is dropped, so the
 * result can be shorter than the input.
 */
package com.lorvirix.axon.model.researchstack;

import com.google.gson.JsonObject;
import com.lorvirix.axon.model.GoogleFit.MDPermission;
import com.lorvirix.axon.model.researchstack.steps.capture.barcode.RSBarcodeScannerStep;
import com.lorvirix.axon.model.researchstack.steps.consent.RSConsentDocumentStep;
import com.lorvirix.axon.model.researchstack.steps.consent.RSConsentSignatureStep;
import com.lorvirix.axon.model.researchstack.steps.fit.permissions.RSGoogleFitPermissionsStep;
import com.lorvirix.axon.model.researchstack.steps.instruction.RSInstructionStep;
import com.lorvirix.axon.model.researchstack.steps.numeric.RSNumericStep;
import com.lorvirix.axon.model.researchstack.steps.time.date.RSDateTimeStep;
import com.lorvirix.axon.model.researchstack.steps.time.ofday.RSTimeOfDayStep;
import com.lorvirix.axon.model.step.DateStep;
import com.lorvirix.axon.model.step.HealthPermissionsStep;
import com.lorvirix.axon.model.step.InstructionStep;
import com.lorvirix.axon.model.step.NumericStep;
import com.lorvirix.axon.model.step.Step;
import com.lorvirix.axon.model.step.StepType;
import com.lorvirix.axon.model.step.TimeOfDayStep;
import com.lorvirix.axon.utils.AxonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.researchstack.backbone.step.QuestionStep;

/**
 * Converts Lorvirix steps to ResearchStack steps.
 */
public class ResearchStackConverter {

    public static class ExposedRSStepConverter {
        /**
         * Each step becomes the RS step of its kind, with the same identifier, the step's name as
         * title and its text as question (or as text); kinds without an RS step are left out.
         */
        public List<org.researchstack.backbone.step.Step> convertLorvirixStepsToRSSteps(List<Step> steps) {
            List<org.researchstack.backbone.step.Step> rsSteps = new ArrayList<>();
            for (Step step : steps) {
                // The object id's string form becomes the RS identifier, so each RS step and its
                // result can be matched back to the step it came from.
                org.researchstack.backbone.step.Step rsStep = convert(step, step.getId().stringRepresentation());
                // convert returns null for kinds without an RS step, such as ImageChoice,
                // ImageCapture, WebView and Form, and those steps are skipped.
                if (rsStep == null) continue;
                rsStep.setTitle(step.getName());
                rsStep.setOptional(step.getOptional());
                if (rsStep instanceof QuestionStep) {
                    ((QuestionStep) rsStep).setQuestion(step.getText());
                } else {
                    rsStep.setText(step.getText());
                }
                rsSteps.add(rsStep);
            }
            return rsSteps;
        }

        /**
         * Each case casts the step to the class of its type, so a step whose class does not match
         * getType throws ClassCastException. Date and DateTime share one case and differ only by
         * dateOnly.
         */
        private org.researchstack.backbone.step.Step convert(Step step, String id) {
            switch (step.getType()) {
                case Instruction:
                    // the layout shows the text as heading: the name, and the step's text below it
                    InstructionStep instruction = (InstructionStep) step;
                    RSInstructionStep rsInstruction = new RSInstructionStep(id);
                    rsInstruction.setText(step.getName());
                    rsInstruction.setDescription(step.getText());
                    rsInstruction.setFacet(instruction.getFile());
                    rsInstruction.setBluetoothRequired(instruction.getBluetoothRequired());
                    return rsInstruction;
                case Numeric:
                    NumericStep numeric = (NumericStep) step;
                    // Minimum and maximum are set only when the object has them, which leaves the
                    // RS step's own defaults in place otherwise.
                    RSNumericStep rsNumeric = new RSNumericStep(id, null);
                    if (numeric.getMinimum() != null) rsNumeric.setMinimum(numeric.getMinimum());
                    if (numeric.getMaximum() != null) rsNumeric.setMaximum(numeric.getMaximum());
                    rsNumeric.setUnits(numeric.getUnits());
                    rsNumeric.setIsDecimal(numeric.getDecimal());
                    rsNumeric.setDeviceType(numeric.getDeviceType());
                    return rsNumeric;
                case TimeOfDay:
                    RSTimeOfDayStep rsTime = new RSTimeOfDayStep(id);
                    // The hour and minute are passed as read, and they can be null when the object
                    // lacks them.
                    rsTime.setDefaultHour(((TimeOfDayStep) step).getDefaultHour());
                    rsTime.setDefaultMinute(((TimeOfDayStep) step).getDefaultMinute());
                    return rsTime;
                case Date:
                case DateTime:
                    DateStep date = (DateStep) step;
                    // Parsing and the picker both depend on this flag: Date reads "2024-03-05" and
                    // DateTime reads a full timestamp.
                    boolean dateOnly = step.getType() == StepType.Date;
                    // the picker's selection: the local date and time written as UTC
                    Date defaultDate = AxonUtils.parseDateOrNull(date.getDefaultDate(), dateOnly);
                    // Adding the zone offset makes the UTC fields show the local wall time. For
                    // example, in UTC+2 a default of 08:00 UTC, which is 10:00 local, becomes
                    // 10:00 UTC. The offset is taken at that instant, so daylight saving time on
                    // that date counts. The date is freshly parsed, so changing it in place
                    // affects nothing else.
                    if (defaultDate != null) defaultDate.setTime(defaultDate.getTime() + TimeZone.getDefault().getOffset(defaultDate.getTime()));
                    // The bounds get no offset shift and stay plain local instants, unlike the
                    // default.
                    return new RSDateTimeStep(id, dateOnly, AxonUtils.parseDateOrNull(date.getMinDate(), dateOnly),
                            AxonUtils.parseDateOrNull(date.getMaxDate(), dateOnly), defaultDate);
                case BarcodeScanner:
                    return new RSBarcodeScannerStep(id);
                case HealthPermissions:
                    List<MDPermission> permissions = new ArrayList<>();
                    for (JsonObject permission : ((HealthPermissionsStep) step).getPermissions()) {
                        // c_sub_type and c_read_write must be present, because a missing one makes
                        // get return null and the call fails. c_include_historical is optional and
                        // is false when absent.
                        permissions.add(new MDPermission(permission.get("c_sub_type").getAsString(), permission.get("c_read_write").getAsInt(),
                                permission.has("c_include_historical") && permission.get("c_include_historical").getAsBoolean()));
                    }
                    return new RSGoogleFitPermissionsStep(id, permissions, ((HealthPermissionsStep) step).getDescription());
                // Both consent kinds become bare marker steps that carry only the identifier.
                case ConsentSection:
                    return new RSConsentDocumentStep(id);
                case ConsentReview:
                    return new RSConsentSignatureStep(id);
                default:
                    return null;
            }
        }
    }
}
