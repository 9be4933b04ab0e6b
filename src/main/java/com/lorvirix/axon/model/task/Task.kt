package com.lorvirix.axon.model.task

import com.google.gson.JsonObject
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * A task (`c_tasks` object) and its step objects in order.
 */
class Task(instance: ObjectInstance, steps: List<ObjectInstance>) {
    val id: ObjectId = instance.id
    val name = instance.stringValueWithPropertyName("c_name") ?: ""
    val steps = steps.map(::Reference)
    /** The `c_branches` entries, as sent; null when the task has none. */
    val branches: List<JsonObject>? = instance.json.getAsJsonArray("c_branches")?.map { it.asJsonObject }

    /** A step of the task, with the step's object. */
    class Reference(val expandedObjectReference: ObjectInstance)
}
