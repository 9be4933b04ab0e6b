package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

/**
 * Its choices are `c_image_choices` entries, each with a `c_value` and an image (`c_image`).
 */
class ImageChoiceStep(instance: ObjectInstance) : Step(StepType.ImageChoice, instance) {
    val files = facets("c_image_choices", "c_image")
}
