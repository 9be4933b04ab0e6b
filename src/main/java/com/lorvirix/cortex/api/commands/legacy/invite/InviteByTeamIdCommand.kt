/*
 * Wraps the team id in a one-element target array, [{"team": teamId}]. It then passes that array,
 * with the collection path and the object id, to CreateConnectionCommand, which posts to
 * <objects>/<id>/connections.
 */
package com.lorvirix.cortex.api.commands.legacy.invite

import com.google.gson.JsonArray
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.legacy.connections.CreateConnectionCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * Invites the members of a team to an object; answers the pending connections made.
 */
class InviteByTeamIdCommand(private val helper: CommandHelper) {
    /**
     * A new CreateConnectionCommand is made on each call. It shares this helper, so its URL and
     * parsing are the same.
     */
    fun execute(objects: String, id: ObjectId, teamId: ObjectId, callback: ObjectFaultCallback<List<ObjectInstance>>) =
            CreateConnectionCommand(helper).execute(objects, id, JsonArray().apply { add(helper.body("team" to teamId.toString())) }, callback)
}
