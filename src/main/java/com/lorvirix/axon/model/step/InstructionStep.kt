/*
 * Instruction step with an optional file facet and a Bluetooth flag that stays false unless
 * c_bluetooth_required is true.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class InstructionStep(instance: ObjectInstance) : Step(StepType.Instruction, instance) {
    val file = facet("c_file")
    val bluetoothRequired = flag("c_bluetooth_required")
}
