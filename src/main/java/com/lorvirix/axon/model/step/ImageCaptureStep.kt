/*
 * Image-capture step whose template file is a facet, null when c_template_file is missing or not a
 * JSON object.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class ImageCaptureStep(instance: ObjectInstance) : Step(StepType.ImageCapture, instance) {
    val templateFile = facet("c_template_file")
}
