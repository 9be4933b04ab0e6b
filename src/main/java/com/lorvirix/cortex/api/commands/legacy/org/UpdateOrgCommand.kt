/*
 * Writes properties to the org object through UpdateObjectCommand, taking the org id from the
 * session info when called. Like GetOrgCommand, it does not load that id itself.
 */
package com.lorvirix.cortex.api.commands.legacy.org

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * Changes properties of the org object whose id the public information gave.
 */
class UpdateOrgCommand(private val helper: CommandHelper, private val updateObject: UpdateObjectCommand) {
    fun execute(properties: JsonObject, callback: ObjectFaultCallback<ObjectInstance>) =
            updateObject.execute("orgs", helper.sessionInfo.orgId ?: ObjectId(""), properties, callback)
}
