package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

/**
 * A date ([StepType.Date]) or a date and time ([StepType.DateTime]); the bounds and the default
 * are answers in the same form ("2024-03-05" or "2024-03-05T10:30:00.000+0100").
 */
class DateStep(type: StepType, instance: ObjectInstance) : Step(type, instance) {
    val minDate = string("c_min_date")
    val maxDate = string("c_max_date")
    val defaultDate = string("c_default_date")
}
