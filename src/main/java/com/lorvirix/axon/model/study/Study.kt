package com.lorvirix.axon.model.study

import com.lorvirix.axon.model.task.Task
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * A study (`c_studies` object) and the tasks of one of its groups.
 */
class Study(instance: ObjectInstance, val tasks: List<Task>) {
    val id: ObjectId = instance.id
    val name = instance.stringValueWithPropertyName("c_name")
}
