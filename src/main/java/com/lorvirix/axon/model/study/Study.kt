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
    /** The locale codes the study offers (`c_locales`, e.g. "en_US"). */
    val locales: List<String> = instance.json.getAsJsonArray("c_locales")?.map { it.asString }.orEmpty()
    /** Whether joining needs an invitation (`c_requires_invite`); null when the study does not say. */
    val requiresInvite: Boolean? = instance.json["c_requires_invite"]?.asBoolean
    /** The study's colours as "#RRGGBB" (`c_color_primary`, `c_gradient_principal`, `c_gradient_secondary`). */
    val colorPrimary = instance.stringValueWithPropertyName("c_color_primary")
    val gradientPrincipal = instance.stringValueWithPropertyName("c_gradient_principal")
    val gradientSecondary = instance.stringValueWithPropertyName("c_gradient_secondary")
}
