package com.lorvirix.cortex.model.contextobjects

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorvirix.cortex.ClassContextMapper
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.primitives.ObjectId

class CortexParser(private val mapper: ClassContextMapper, private val gson: Gson) {

    /**
     * The value under [key] as an instance of [cls], or null when the key is missing or null.
     */
    fun parse(json: JsonObject, key: String, cls: Class<*>): Any? {
        val value = json.get(key)?.takeUnless { it.isJsonNull } ?: return null
        return if (cls == ObjectId::class.java) ObjectId(value.asString) else gson.fromJson(value, cls)
    }

    /**
     * The object in [json] as the class of its type, or null when it has no `_id`.
     */
    fun createObjectInstance(json: JsonObject): ObjectInstance? =
            if (json.has("_id")) mapper.instanceFor(json) else null

    /**
     * A backend fault, with its nested `faults` as subfaults.
     */
    fun parseFault(json: JsonObject): Fault {
        fun text(key: String) = json.get(key)?.takeUnless { it.isJsonNull }?.asString
        return Fault(text("name") ?: "fault", text("code") ?: "kError", text("message"), text("path"), text("reason"),
                json.getAsJsonArray("faults")?.map { parseFault(it.asJsonObject) })
    }
}
