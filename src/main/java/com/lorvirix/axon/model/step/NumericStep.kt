package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

/**
 * A number typed in (`c_decimal` allows a fraction), or weighed on the scale when it has a
 * `c_device_type`.
 */
class NumericStep(instance: ObjectInstance) : Step(StepType.Numeric, instance) {
    val minimum = number("c_minimum")
    val maximum = number("c_maximum")
    val units = string("c_units")
    val decimal = flag("c_decimal")
    val deviceType = string("c_device_type")
}
