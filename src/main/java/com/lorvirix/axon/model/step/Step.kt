package com.lorvirix.axon.model.step

import com.google.gson.Gson
import com.lorvirix.cortex.model.contextobjects.Facet
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * A step of a task, read from its object's `c_` properties; a kind without its own class is a
 * plain Step.
 */
open class Step(val type: StepType, protected val instance: ObjectInstance) {
    val id: ObjectId = instance.id
    val name = string("c_name")
    val text = string("c_text")
    val optional = flag("c_optional")

    protected fun string(property: String) = instance.stringValueWithPropertyName(property)

    protected fun flag(property: String) = instance.json[property]?.asBoolean == true

    protected fun number(property: String): Number? = instance.json[property]?.takeIf { it.isJsonPrimitive }?.asNumber

    protected fun facet(property: String): Facet? = instance.json[property]?.takeIf { it.isJsonObject }?.let { gson.fromJson(it, Facet::class.java) }

    /** The facets of a list property, each the list entry itself or its [inEntry] property. */
    protected fun facets(property: String, inEntry: String? = null): List<Facet> =
            instance.json.getAsJsonArray(property)?.map { gson.fromJson(if (inEntry == null) it else it.asJsonObject[inEntry], Facet::class.java) } ?: emptyList()

    private companion object {
        val gson = Gson()
    }
}
