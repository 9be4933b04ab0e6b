/*
 * Sends a DELETE to <objects>/<id>, where the id prints as its raw value, and reports done or a
 * fault to the callback.
 */
package com.lorvirix.cortex.api.commands.objects

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.primitives.ObjectId

class DeleteObjectCommand(private val helper: CommandHelper) {
    fun execute(objects: String, id: ObjectId, callback: ObjectFaultCallback<Boolean>) =
            helper.api.delete(helper.url("$objects/$id")).enqueue(helper.doneCallback(callback))
}
