package com.lorvirix.cortex.model.contextobjects

class CortexUtils {
    /**
     * The content path of the image of the account in [role] ("creator" or "target") of a
     * connection, or null when that account shows no image.
     */
    fun connectionImagePath(connection: ObjectInstance, role: String): String? =
            connection.json.getAsJsonObject(role)?.getAsJsonObject("image")?.get("path")?.asString
}
