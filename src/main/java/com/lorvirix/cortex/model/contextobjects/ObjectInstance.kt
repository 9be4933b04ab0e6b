package com.lorvirix.cortex.model.contextobjects

import com.google.gson.JsonObject
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * An object of the backend: its `_id`, its type (`object`) and its properties, as sent.
 */
open class ObjectInstance(val json: JsonObject) {
    val id: ObjectId
        get() = ObjectId(json.get("_id").asString)

    fun stringValueWithPropertyName(name: String): String? =
            json.get(name)?.takeIf { it.isJsonPrimitive }?.asString
}
