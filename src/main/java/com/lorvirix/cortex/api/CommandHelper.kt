package com.lorvirix.cortex.api

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * What the commands share: the API, its URLs, the parser and the turning of answers into results
 * or faults.
 */
class CommandHelper(val sessionInfo: SessionInfo, val cortexParser: CortexParser, val api: LorvirixApi, private val httpClient: HttpClient) {

    fun url(path: String, vararg query: Pair<String, String?>) = httpClient.url(path, *query)

    fun body(vararg properties: Pair<String, String?>) = JsonObject().apply {
        properties.forEach { (name, value) -> addProperty(name, value) }
    }

    fun exceptionFault(t: Throwable) = Fault(t.javaClass.name, "kException", t.message, "/", null, null)

    fun handleException(t: Throwable, callback: ObjectFaultCallback<*>) = callback.call(null, exceptionFault(t))

    /**
     * Null for a successful response; else the backend's fault in the error body, or an
     * [LocalFault.HTTPFault] when the body holds none.
     */
    fun tryExtractFault(response: Response<*>): Fault? {
        if (response.isSuccessful) return null
        val json = try {
            JsonParser.parseString(response.errorBody()?.string()).asJsonObject
        } catch (e: Exception) {
            null
        }
        return if (json?.get("object")?.asString == "fault") cortexParser.parseFault(json) else LocalFault.HTTPFault(response.code())
    }

    fun instances(list: JsonObject): List<ObjectInstance> =
            list.getAsJsonArray("data").mapNotNull { cortexParser.createObjectInstance(it.asJsonObject) }

    /**
     * A Retrofit callback that hands [callback] the fault, or the body turned into a result by
     * [result].
     */
    fun <B, T> callback(callback: ObjectFaultCallback<T>, result: (B) -> T?) = object : Callback<B> {
        override fun onFailure(call: Call<B>, t: Throwable) = handleException(t, callback)

        override fun onResponse(call: Call<B>, response: Response<B>) {
            val fault = tryExtractFault(response)
            if (fault != null) callback.call(null, fault) else callback.call(response.body()?.let(result), null)
        }
    }

    /** A callback that hands on the body as it is. */
    fun jsonCallback(callback: ObjectFaultCallback<JsonObject>) = callback(callback) { json: JsonObject -> json }

    /** A callback that hands on the body as an object. */
    fun instanceCallback(callback: ObjectFaultCallback<ObjectInstance>) = callback(callback) { json: JsonObject -> cortexParser.createObjectInstance(json) }

    /** A callback that hands on the objects of a list. */
    fun listCallback(callback: ObjectFaultCallback<List<ObjectInstance>>) = callback(callback) { json: JsonObject -> instances(json) }

    /** A callback that reports that the call succeeded. */
    fun doneCallback(callback: ObjectFaultCallback<Boolean>) = callback(callback) { _: JsonObject -> true }
}
