/*
 * Turns a step object from the backend into the step class that matches its c_type. The type
 * string is resolved to a StepType first, and an unresolved one throws
 * InstanceObjectTypeNotFoundException carrying the raw value. Types with their own class get it,
 * both date types share DateStep, and every other type becomes a plain Step that carries its type.
 */
package com.lorvirix.axon.managers.assets

import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException
import com.lorvirix.axon.model.step.ConsentReviewStep
import com.lorvirix.axon.model.step.ConsentSectionStep
import com.lorvirix.axon.model.step.DateStep
import com.lorvirix.axon.model.step.HealthPermissionsStep
import com.lorvirix.axon.model.step.ImageCaptureStep
import com.lorvirix.axon.model.step.ImageChoiceStep
import com.lorvirix.axon.model.step.InstructionStep
import com.lorvirix.axon.model.step.NumericStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.model.step.TimeOfDayStep
import com.lorvirix.axon.model.step.WebViewStep
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class StepObjectFactory {
    /**
     * The step of the object's `c_type`, as its class.
     */
    fun createStep(instance: ObjectInstance): Step {
        // The value may be null when the object has no c_type, and StepType resolution then
        // decides whether it is known.
        val value = instance.stringValueWithPropertyName("c_type")
        // Unknown or absent types fail here rather than silently becoming a generic Step.
        return when (val type = StepType.getStepTypeFromString(value) ?: throw InstanceObjectTypeNotFoundException(value)) {
            StepType.Instruction -> InstructionStep(instance)
            StepType.ImageChoice -> ImageChoiceStep(instance)
            StepType.ImageCapture -> ImageCaptureStep(instance)
            StepType.ConsentSection -> ConsentSectionStep(instance)
            StepType.ConsentReview -> ConsentReviewStep(instance)
            StepType.WebView -> WebViewStep(instance)
            StepType.Numeric -> NumericStep(instance)
            StepType.TimeOfDay -> TimeOfDayStep(instance)
            // DateStep receives the type so it can tell a date-only step from a date-and-time one.
            StepType.Date, StepType.DateTime -> DateStep(type, instance)
            StepType.HealthPermissions -> HealthPermissionsStep(instance)
            else -> Step(type, instance)
        }
    }
}
