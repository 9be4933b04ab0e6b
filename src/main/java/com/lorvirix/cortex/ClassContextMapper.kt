package com.lorvirix.cortex

import com.google.gson.JsonObject
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

/**
 * Maps an object's type (its `object` property) to the class that holds it.
 */
class ClassContextMapper {
    private val classes: Map<String, (JsonObject) -> ObjectInstance> = mapOf("account" to ::Account)

    fun instanceFor(json: JsonObject): ObjectInstance =
            classes[json.get("object")?.asString]?.invoke(json) ?: ObjectInstance(json)
}
