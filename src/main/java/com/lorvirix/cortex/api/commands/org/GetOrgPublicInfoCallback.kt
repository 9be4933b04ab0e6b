/*
 * Handles the Retrofit reply for an organisation's public info. Network failures go to
 * helper.handleException. A fault extracted from the response is passed to callback as the error.
 * A non-null body first updates helper.sessionInfo with the org id, bundle version and schemas
 * ETag, then the raw JSON goes to callback.
 */
package com.lorvirix.cortex.api.commands.org

import android.util.Log
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.primitives.ObjectId
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetOrgPublicInfoCallback(private val helper: CommandHelper, private val callback: ObjectFaultCallback<JsonObject>) : Callback<JsonObject> {

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        Log.e("#NET#", ">>> onFailure $javaClass", t)
        helper.handleException(t, callback)
    }

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        Log.w("#NET#", ">>> onResponse $javaClass")
        val fault = helper.tryExtractFault(response)
        if (fault != null) {
            callback.call(null, fault)
        } else {
            val json: JsonObject? = response.body()
            if (json != null) {
                // Session fields are written before callback.call, so the receiver already sees
                // them; a null parse result makes the non-null cast throw.
                helper.sessionInfo.orgId = helper.cortexParser.parse(json, "_id", ObjectId::class.java) as ObjectId
                helper.sessionInfo.bundleVersion = helper.cortexParser.parse(json, "bundleVersion", String::class.java) as String
                helper.sessionInfo.schemasETag = helper.cortexParser.parse(json, "schemasETag", String::class.java) as String
                callback.call(json, null)
            }
        }
    }
}
