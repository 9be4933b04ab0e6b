/*
 * Time-of-day step whose default hour and minute are null unless each property is a JSON
 * primitive.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class TimeOfDayStep(instance: ObjectInstance) : Step(StepType.TimeOfDay, instance) {
    val defaultHour = number("c_default_hour")
    val defaultMinute = number("c_default_minute")
}
