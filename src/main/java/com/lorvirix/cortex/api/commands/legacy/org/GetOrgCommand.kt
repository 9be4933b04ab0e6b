/*
 * Reads the org object through GetObjectCommand, using the org id the session info holds at call
 * time. It does not fetch the public information first, so that id must already be set.
 */
package com.lorvirix.cortex.api.commands.legacy.org

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.objects.GetObjectCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * Reads the org object whose id the public information gave.
 */
class GetOrgCommand(private val helper: CommandHelper, private val getObject: GetObjectCommand) {
    fun execute(callback: ObjectFaultCallback<ObjectInstance>) =
            getObject.execute("orgs", helper.sessionInfo.orgId ?: ObjectId(""), callback)
}
