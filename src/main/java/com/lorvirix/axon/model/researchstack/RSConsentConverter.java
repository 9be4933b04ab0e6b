package com.lorvirix.axon.model.researchstack;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.R;
import com.lorvirix.axon.managers.branch.AxonBranchManager;
import com.lorvirix.axon.model.researchstack.steps.consent.RSConsentDocumentStep;
import com.lorvirix.axon.model.researchstack.steps.consent.RSConsentSignatureStep;
import com.lorvirix.axon.model.researchstack.tasks.BranchManagedTask;
import com.lorvirix.axon.model.step.ConsentReviewStep;
import com.lorvirix.axon.model.step.ConsentSectionStep;
import com.lorvirix.axon.model.step.ConsentSectionType;
import com.lorvirix.axon.model.step.Step;
import com.lorvirix.axon.model.step.StepType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.researchstack.backbone.model.ConsentDocument;
import org.researchstack.backbone.model.ConsentSection;
import org.researchstack.backbone.model.ConsentSignature;
import org.researchstack.backbone.step.ConsentDocumentStep;
import org.researchstack.backbone.step.ConsentSignatureStep;
import org.researchstack.backbone.step.ConsentVisualStep;
import org.researchstack.backbone.step.FormStep;
import org.researchstack.backbone.task.OrderedTask;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.ConsentViewTaskActivity;
import org.researchstack.backbone.ui.step.layout.ConsentSignatureStepLayout;
import org.researchstack.backbone.utils.LocaleUtils;

/**
 * Converter class between ResearchStack {@link org.researchstack.backbone.task.Task} or
 * {@link org.researchstack.backbone.step.Step} and Lorvirix {@link com.lorvirix.axon.model.task.Task}
 * or {@link com.lorvirix.axon.model.step.Step}.
 */

public class RSConsentConverter {
    /**
     * Identifier of the generated signature step. It is also appended to the branch manager's
     * identifier list.
     */
    public static final String ID_SIGNATURE = "signature";
    public static final String ID_VISUAL_CONSENT_STEP = "VisualConsentStep";

    /**
     * Extract the IDs of the consent section steps among the given steps
     *
     * @param consentSteps a {@link List} of MD steps
     * @return a list of all consent section IDs
     */
    private List<String> consentSectionIdsFromMDSteps(List<Step> consentSteps) {
        // IDs come out in step order. Non-section steps and null IDs are skipped, and null or
        // empty input gives an empty list.
        List<String> ids = new LinkedList<>();
        if (consentSteps == null || consentSteps.size() == 0) {
            return ids;
        }
        for (Step step : consentSteps) {
            if (!(step instanceof ConsentSectionStep)) continue;
            final String id = step.getId().stringRepresentation();
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Convert a {@link com.lorvirix.axon.model.step.ConsentReviewStep} from MD step to
     * a RS {@link org.researchstack.backbone.step.ConsentDocumentStep}. The {@link com.lorvirix.axon.model.step.ConsentSectionStep}s are
     * used to build the review HTML unless the review step has its own HTML review content.
     *
     * @param context     application context
     * @param mdSteps     MD steps to process
     * @return ResearchStack consent document step, or null when the steps hold no review step
     */
    private ConsentDocumentStep convertRSConsentReviewStepFromMD(@NonNull Context context, @NonNull List<Step> mdSteps) {
        // Splits the steps into sections and the review step. If several review steps appear, the
        // last one wins.
        List<ConsentSectionStep> sectionSteps = new ArrayList<>();
        ConsentReviewStep reviewStep = null;
        for (Step step : mdSteps) {
            if (step instanceof ConsentReviewStep) {
                reviewStep = (ConsentReviewStep) step;
            } else if (step instanceof ConsentSectionStep) {
                sectionSteps.add((ConsentSectionStep) step);
            }
        }
        // A task without a review step gets no review page.
        if (reviewStep == null) {
            return null;
        }
        ConsentDocumentStep consentDocumentStep = new ConsentDocumentStep(reviewStep.getId().stringRepresentation());
        StringBuilder contentBuilder = new StringBuilder("</br><div style=\"padding: 10px 10px 10px 10px;\" class='header'>");
        // The heading uses the review step's text and falls back to its name.
        String text = reviewStep.getText()!=null ? reviewStep.getText() : reviewStep.getName();
        contentBuilder.append(String.format("<h1 style=\"text-align: center; font-family:sans-serif-light;\">%1$s</h1>", text));
        // Review HTML, when present, replaces the rendering of every section.
        if (reviewStep.hasHtmlReviewContent()) {
            contentBuilder.append(reviewStep.getHtmlReviewContent());
        } else {
            for (ConsentSectionStep sectionStep : sectionSteps) {
                // Omitted sections are left out of the review HTML only. They still get visual
                // steps.
                if( sectionStep.shouldOmitFromDocument() ) continue;
                // A non-empty formal title wins over the title. Non-empty HTML wins over plain
                // content, and text is used only when content is null, so empty content is kept.
                String title = sectionStep.getFormalTitle() != null && !sectionStep.getFormalTitle()
                        .isEmpty() ? sectionStep.getFormalTitle() : sectionStep.getTitle();
                String content = sectionStep.getHtmlContent() != null && !sectionStep
                        .getHtmlContent()
                        .isEmpty() ? sectionStep.getHtmlContent() : sectionStep.getContent();
                if (content == null) {
                    content = sectionStep.getText();
                }
                if (title != null) {
                    contentBuilder.append(String.format("<h2 style=\"text-align: left; font-family:sans-serif-light;\">%1$s</h2>", title));
                }
                if (content != null) {
                    contentBuilder.append(String.format("<p style=\"text-align: left\">%1$s</p>", content));
                }
            }
        }
        contentBuilder.append("</div></br>");

        consentDocumentStep.setConsentHTML(contentBuilder.toString());
        String reason = reviewStep.getReason();
        // A null or empty reason falls back to the localized default message.
        if (reason == null || reason.isEmpty()) {
            reason = LocaleUtils.getLocalizedString(context, R.string.md_default_consent_reason);
        }
        consentDocumentStep.setConfirmMessage(reason);
        return consentDocumentStep;
    }

    /**
     * Create a {@link ConsentSignatureStep} for a {@link ConsentDocument} whose first signature
     * requires a signature image
     *
     * @param context           the application context
     * @param researchStackConsentDocument  a consent document
     * @return a consent signature step, or null if no signature image is required
     */
    @Nullable
    private ConsentSignatureStep convertRSConsentSignatureStepFromMD(Context context, ConsentDocument researchStackConsentDocument) {
        // Only the first signature is consulted. Documents built by
        // createRSConsentDocumentStepsFromMDSteps always require an image, so for them this never
        // returns null.
        if (researchStackConsentDocument.getSignature(0).requiresSignatureImage()) {
            final ConsentSignatureStep signatureStep = new ConsentSignatureStep(ID_SIGNATURE);
            signatureStep.setTitle(LocaleUtils.getLocalizedString(context, R.string.rsb_consent_signature_title));
            signatureStep.setText(LocaleUtils.getLocalizedString(context, R.string.rsb_consent_signature_instruction));
            signatureStep.setSignatureDateFormat(researchStackConsentDocument.getSignature(0).getSignatureDateFormatString());
            signatureStep.setStepLayoutClass(ConsentSignatureStepLayout.class);
            return signatureStep;
        }
        return null;
    }

    /**
     * Convert a ResearchStack {@link ConsentDocument} to a {@link FormStep} which
     * asks for the user's full name and birthdate, as required by the document's first signature.
     * <p>
     * Identifier for individual question steps doesn't matter so we use a utility method to create
     * the form step.
     *
     * @param researchStackConsentDocument a ResearchStack ConsentDocument
     * @return a form about information about the user needed for consent
     */
    @Nullable
    private FormStep convertRSUserInfoFormFromMD(@Nullable Context context,
            @NonNull ConsentDocument researchStackConsentDocument) {
        // The name and birth-date flags come from the first signature. The generated signature
        // always requires a name.
        return ConsentViewTaskActivity.getConsentPersonalInfoFormStep(context,
                researchStackConsentDocument.getSignature(0).requiresName(),
                researchStackConsentDocument.getSignature(0).requiresBirthDate());
    }

    /**
     * Convert MD consent sections to RS consent sections, RSified
     * {@link ConsentSectionStep}s are fed to {@link ConsentDocument#setSections(List)}
     *
     * @param consentDocumentTitle a consent title
     * @param consentSteps         MD consent section steps
     * @return a collection of RS consents that reflects MD consent section steps
     */
    private ConsentDocument createRSConsentDocumentStepsFromMDSteps(@NonNull String consentDocumentTitle,
                                                                   @NonNull List<Step> consentSteps) {
        ConsentDocument document = new ConsentDocument();
        document.setTitle(consentDocumentTitle);
        List<ConsentSection> sections = new LinkedList<>();
        List<ConsentSectionStep> sectionSteps = new ArrayList<>();
        ConsentReviewStep reviewStep = null;
        for (Step step : consentSteps) {
            if (step instanceof ConsentReviewStep) {
                reviewStep = (ConsentReviewStep) step;
            } else if (step instanceof ConsentSectionStep) {
                sectionSteps.add((ConsentSectionStep) step);
            }
        }
        // Sections are built in the same order as the section steps. createRSVisualSteps pairs
        // them by index with the IDs from consentSectionIdsFromMDSteps, which walks the same steps
        // in the same order.
        for (ConsentSectionStep sectionStep : sectionSteps) {
            // Any section type without a mapping becomes Custom.
            ConsentSection.Type type = getResearchStackConsentSectionType(sectionStep.getSectionType());
            ConsentSection researchStackConsentSection = new ConsentSection(type);
            researchStackConsentSection.setTitle(sectionStep.getTitle());
            researchStackConsentSection.setFormalTitle(sectionStep.getFormalTitle());
            researchStackConsentSection.setSummary(sectionStep.getSummary());
            researchStackConsentSection.setCustomLearnMoreButtonTitle(sectionStep.getCustomLearnMoreButtonText());
            researchStackConsentSection.setCustomImageName(sectionStep.getCustomImagePath());
            researchStackConsentSection.setContentUrl(sectionStep.getContentURL());
            researchStackConsentSection.setContent(sectionStep.getContent());
            researchStackConsentSection.setHtmlContent(sectionStep.getHtmlContent());
            sections.add(researchStackConsentSection);
        }

        document.setSections(sections);
        if (reviewStep != null && reviewStep.hasHtmlReviewContent()) {
            document.setHtmlReviewContent(reviewStep.getHtmlReviewContent());
        }
        // Hardcoded participant signature as default
        ConsentSignature researchStackConsentSignature = new ConsentSignature("Participant", "Participant", null);
        // These two flags make the user-info form ask for a name and cause a signature step to be
        // generated.
        researchStackConsentSignature.setRequiresName(true);
        researchStackConsentSignature.setRequiresSignatureImage(true);
        document.addSignature(researchStackConsentSignature);
        return document;
    }

    /**
     * Visual step i takes the i-th section ID. This lets the task-building loop match it to the
     * converted section step by identifier.
     */
    private List<org.researchstack.backbone.step.Step> createRSVisualSteps(ConsentDocument document, List<String> consentSectionIds) {
        List<org.researchstack.backbone.step.Step> visualSteps = new ArrayList<>();
        int sectionSize = document.getSections().size();
        for (int i = 0; i < sectionSize; i++) {
            ConsentSection section = document.getSections().get(i);
            ConsentVisualStep visualStep = new ConsentVisualStep(consentSectionIds.get(i));
            visualStep.setSection(section);
            visualSteps.add(visualStep);
        }
        return visualSteps;
    }

    private ConsentSection.Type getResearchStackConsentSectionType(ConsentSectionType type) {
        switch (type) {
            case ConsentSectionTypeOverview:
                return ConsentSection.Type.Overview;
            case ConsentSectionTypeDataGathering:
                return ConsentSection.Type.DataGathering;
            case ConsentSectionTypePrivacy:
                return ConsentSection.Type.Privacy;
            case ConsentSectionTypeDataUse:
                return ConsentSection.Type.DataUse;
            case ConsentSectionTypeTimeCommitment:
                return ConsentSection.Type.TimeCommitment;
            case ConsentSectionTypeSurveys:
                return ConsentSection.Type.StudySurvey;
            case ConsentSectionTypeTasks:
                return ConsentSection.Type.StudyTasks;
            case ConsentSectionTypeWithdrawal:
                return ConsentSection.Type.Withdrawing;
            default:
                return ConsentSection.Type.Custom;
        }
    }

    /**
     * The core method of consent task that converts MD consent task to RS consent task
     *
     * @param context application context
     * @param task    MD consent task to convert
     * @param steps   MD consent steps necessary for the conversion
     * @return A Research Stack {@link org.researchstack.backbone.task.Task}
     */
    public Task createRSConsentTaskFromMDConsentTask(Context context, com.lorvirix.axon.model.task.Task task, List<Step> steps) {
        // The document title is the task name. All signature and section data comes from this
        // document.
        ConsentDocument consentDocument = createRSConsentDocumentStepsFromMDSteps(task.getName(), steps);

        // Check if it is a conditional task
        final boolean isConditionalTask = task.getBranches() != null && task.getBranches()
                .size() > 0;

        // Convert the MD steps to RS steps
        List<org.researchstack.backbone.step.Step> rsSteps = new ResearchStackConverter.ExposedRSStepConverter().convertLorvirixStepsToRSSteps(steps);
        List<org.researchstack.backbone.step.Step> visualSteps = createRSVisualSteps(consentDocument, consentSectionIdsFromMDSteps(steps));
        ConsentDocumentStep documentStep = convertRSConsentReviewStepFromMD(context, steps);

        org.researchstack.backbone.step.Step rsConsentUserInfoForm = convertRSUserInfoFormFromMD(context, consentDocument);
        org.researchstack.backbone.step.Step rsConsentSignatureStep = convertRSConsentSignatureStepFromMD(context, consentDocument);
        List<org.researchstack.backbone.step.Step> orderedSteps = new ArrayList<>();

        // Walks the converted steps in task order. Each RSConsentDocumentStep is replaced by the
        // visual step whose ID matches, ignoring case, and is dropped if none matches.
        // RSConsentSignatureSteps are dropped because a generated signature step is appended
        // below.
        for (org.researchstack.backbone.step.Step step : rsSteps) {
            if (step instanceof RSConsentDocumentStep) {
                for (org.researchstack.backbone.step.Step vStep : visualSteps) {
                    if (vStep.getIdentifier().equalsIgnoreCase(step.getIdentifier())) {
                        orderedSteps.add(vStep);
                        break;
                    }
                }
            } else if (step instanceof RSConsentSignatureStep) {
                continue; // bypass this step
            } else {
                orderedSteps.add(step);
            }
        }
        // Review (when the task has one), user-info form and signature always come last, in that
        // order, wherever they sat among the MD steps.
        if (documentStep != null) {
            orderedSteps.add(documentStep);
        }
        if (rsConsentUserInfoForm != null) {
            orderedSteps.add(rsConsentUserInfoForm);
        }
        if (rsConsentSignatureStep != null) {
            orderedSteps.add(rsConsentSignatureStep);
        }
        // The branch manager gets two parallel lists indexed together: one entry per MD step in MD
        // order, then the generated form and signature steps. Adding to one list without the other
        // shifts every later pairing.
        if (isConditionalTask) {
            List<StepType> stepTypes = new ArrayList<>();
            List<String> stepIdentifiers = new ArrayList<>();
            for (Step mdStep : steps) {
                stepTypes.add(mdStep.getType());
                stepIdentifiers.add(mdStep.getId().stringRepresentation());
            }
            if (rsConsentUserInfoForm != null) {
                stepIdentifiers.add(rsConsentUserInfoForm.getIdentifier());
                stepTypes.add(StepType.Form);
            }
            if (rsConsentSignatureStep != null) {
                stepIdentifiers.add(rsConsentSignatureStep.getIdentifier());
                // The generated signature step is registered with the ConsentReview type, not a
                // signature type.
                stepTypes.add(StepType.ConsentReview);
            }
            final AxonBranchManager manager = new AxonBranchManager(stepIdentifiers, stepTypes, task.getBranches());
            // Branching tasks keep the same ordered steps and let the manager choose the next step
            // from the task's branches.
            return new BranchManagedTask(task.getId().stringRepresentation(), orderedSteps, manager);
        } else {
            return new OrderedTask(task.getId().stringRepresentation(), orderedSteps);
        }
    }
}
