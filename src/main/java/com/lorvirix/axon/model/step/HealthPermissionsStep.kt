package com.lorvirix.axon.model.step

import com.google.gson.JsonObject
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

/**
 * Asks for health-data access: `c_permissions` entries hold `c_sub_type`, `c_read_write` (1 read,
 * 2 write, 3 both) and `c_include_historical`.
 */
class HealthPermissionsStep(instance: ObjectInstance) : Step(StepType.HealthPermissions, instance) {
    val description = string("c_description")
    val permissions: List<JsonObject> = instance.json.getAsJsonArray("c_permissions")?.map { it.asJsonObject } ?: emptyList()
}
