package com.lorvirix.cortex.model.contextobjects

import com.google.gson.JsonObject

/**
 * The org's object schemas, as last downloaded.
 */
class SchemaManager {
    var schemas: JsonObject? = null
}
