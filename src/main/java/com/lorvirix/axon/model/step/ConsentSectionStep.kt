/*
 * Consent section step that reads its file facet, section type and text and HTML content from the
 * object's properties.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class ConsentSectionStep(instance: ObjectInstance) : Step(StepType.ConsentSection, instance) {
    val file = facet("c_file")
    /**
     * A missing or unknown c_section_type becomes Custom, so sectionType is never null.
     */
    val sectionType = ConsentSectionType.fromString(string("c_section_type"))
    val title = string("c_title")
    val formalTitle = string("c_formal_title")
    val summary = string("c_summary")
    val content = string("c_content")
    val htmlContent = string("c_html_content")
    val customLearnMoreButtonText = string("c_custom_learn_more_button_text")
    val customImagePath = string("c_custom_image_path")
    val contentURL = string("c_content_url")

    /**
     * Returns true only when c_omit_from_document is present and true; a missing property keeps
     * the section in the document.
     */
    fun shouldOmitFromDocument() = instance.json["c_omit_from_document"]?.asBoolean == true
}
