// Stand-in for ResearchStack (not served): a consent document with its sections and signatures.
package org.researchstack.backbone.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConsentDocument implements Serializable {
    private String title;
    private List<ConsentSection> sections = new ArrayList<>();
    private String htmlReviewContent;
    private final List<ConsentSignature> signatures = new ArrayList<>();

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ConsentSection> getSections() {
        return sections;
    }

    public void setSections(List<ConsentSection> sections) {
        this.sections = sections;
    }

    public void setHtmlReviewContent(String htmlReviewContent) {
        this.htmlReviewContent = htmlReviewContent;
    }

    public void addSignature(ConsentSignature signature) {
        signatures.add(signature);
    }

    public ConsentSignature getSignature(int index) {
        return signatures.get(index);
    }
}
