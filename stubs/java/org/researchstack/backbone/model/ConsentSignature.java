// Stand-in for ResearchStack (not served): what a consent signature asks of the signer.
package org.researchstack.backbone.model;

import java.io.Serializable;

public class ConsentSignature implements Serializable {
    private final String identifier;
    private final String title;
    private final String signatureDateFormatString;
    private boolean requiresName;
    private boolean requiresSignatureImage;

    public ConsentSignature(String identifier, String title, String signatureDateFormatString) {
        this.identifier = identifier;
        this.title = title;
        this.signatureDateFormatString = signatureDateFormatString;
    }

    public String getSignatureDateFormatString() {
        return signatureDateFormatString;
    }

    public boolean requiresName() {
        return requiresName;
    }

    public void setRequiresName(boolean requiresName) {
        this.requiresName = requiresName;
    }

    public boolean requiresBirthDate() {
        return false;
    }

    public boolean requiresSignatureImage() {
        return requiresSignatureImage;
    }

    public void setRequiresSignatureImage(boolean requiresSignatureImage) {
        this.requiresSignatureImage = requiresSignatureImage;
    }
}
