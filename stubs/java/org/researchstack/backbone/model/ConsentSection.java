// Stand-in for ResearchStack (not served): one section of a consent document.
package org.researchstack.backbone.model;

import java.io.Serializable;

public class ConsentSection implements Serializable {
    public enum Type { Overview, DataGathering, Privacy, DataUse, TimeCommitment, StudySurvey, StudyTasks, Withdrawing, Custom }

    private final Type type;
    private String title;
    private String formalTitle;
    private String summary;
    private String customLearnMoreButtonTitle;
    private String customImageName;
    private String contentUrl;
    private String content;
    private String htmlContent;

    public ConsentSection(Type type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFormalTitle(String formalTitle) {
        this.formalTitle = formalTitle;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setCustomLearnMoreButtonTitle(String customLearnMoreButtonTitle) {
        this.customLearnMoreButtonTitle = customLearnMoreButtonTitle;
    }

    public void setCustomImageName(String customImageName) {
        this.customImageName = customImageName;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }
}
