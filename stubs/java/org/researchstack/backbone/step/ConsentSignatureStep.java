// Stand-in for ResearchStack (not served): the consent signature, shown plainly (title, text, Next).
package org.researchstack.backbone.step;

public class ConsentSignatureStep extends Step {
    private String signatureDateFormat;

    public ConsentSignatureStep(String identifier) {
        super(identifier);
    }

    public void setSignatureDateFormat(String signatureDateFormat) {
        this.signatureDateFormat = signatureDateFormat;
    }
}
