/*
 * Web-view step holding the facets listed in c_files, or an empty list when the property is
 * missing.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class WebViewStep(instance: ObjectInstance) : Step(StepType.WebView, instance) {
    val files = facets("c_files")
}
