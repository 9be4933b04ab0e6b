/*
 * Consent review step that reads the review HTML and a reason from its object.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class ConsentReviewStep(instance: ObjectInstance) : Step(StepType.ConsentReview, instance) {
    val htmlReviewContent = string("c_html_review_content")
    val reason = string("c_reason")

    /**
     * Returns false for both null and an empty string, so an empty c_html_review_content counts as
     * absent.
     */
    fun hasHtmlReviewContent() = !htmlReviewContent.isNullOrEmpty()
}
