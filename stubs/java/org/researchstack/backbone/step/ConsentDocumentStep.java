// Stand-in for ResearchStack (not served): the consent review, shown plainly as its HTML.
package org.researchstack.backbone.step;

public class ConsentDocumentStep extends Step {
    private String consentHtml;
    private String confirmMessage;

    public ConsentDocumentStep(String identifier) {
        super(identifier);
    }

    public void setConsentHTML(String consentHtml) {
        this.consentHtml = consentHtml;
    }

    public void setConfirmMessage(String confirmMessage) {
        this.confirmMessage = confirmMessage;
    }

    /** The review HTML followed by the message that Next confirms. */
    @Override
    public String getText() {
        return (consentHtml == null ? "" : consentHtml) + (confirmMessage == null ? "" : "<p>" + confirmMessage + "</p>");
    }
}
