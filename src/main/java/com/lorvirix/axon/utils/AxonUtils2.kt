/*
 * Turns HTTP responses into JSON objects and parsed ObjectInstance values, and writes images and
 * streams to files, using a localization helper, resources and a parser injected through Koin.
 * getJSonObjectFromResponseBody turns a missing response, an unreadable body, unparseable text or
 * a server fault into a JsonParseException. The two ObjectInstance methods build on it and pass
 * JSON to the injected CortexParser. Local faults take their message from a string resource found
 * through the localization helper.
 */
package com.lorvirix.axon.utils

import android.content.res.Resources
import android.graphics.Bitmap

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.model.base.AxonFault
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import okhttp3.Response

import org.koin.core.inject
import org.koin.core.KoinComponent

class AxonUtils2 : KoinComponent {

    private val helper: LocalizationHelper by inject()
    private val resources: Resources by inject()
    private val cortexParser: CortexParser by inject()


    fun assertDebugMode(errorMessage: String) {
        // Build type is fixed at compile time; assertions only fire in debug builds
        if ("release".contentEquals("debug")) {
            throw AssertionError(errorMessage)
        }
    }
    /**
     * Returns null when the key has no mapped string resource, so the exceptions built from it can
     * carry a null fault.
     */
    fun createLegacyAxonFault(errorKey: String, path: String? = null): Fault? {
        val errorStringRes = helper.getLegacyErrorStringResourceFor(errorKey)
        return if (errorStringRes != null) {
            AxonFault("Local fault", "kError", resources.getString(errorStringRes), path, null, null)
        } else {
            null
        }
    }

    fun fileExists(path: String, fileName: String): Boolean {
        return File(path, fileName).exists()
    }

    fun getJSonObjectFromResponseBody(response: Response?): JsonObject? {
        if(response == null) throw JsonParseException(createLegacyAxonFault("FAULT_EMPTY_RESPONSE"))
        val text: String? = try {
            response.body?.string()
        } catch (e: IOException) {
            // A body that cannot be read is reported as an empty object, not as a parse error.
            throw JsonParseException(createLegacyAxonFault("FAULT_EMPTY_OBJECT"))
        }
        val jsonObject = try {
            Gson().fromJson<JsonObject>(text, JsonObject::class.java)
        } catch (ex: Exception) {
            ex.printStackTrace()
            throw JsonParseException(createLegacyAxonFault("FAULT_PARSE_ERROR"))
        }
        // Gson returns null for an empty body, so that case ends here as an empty-object fault.
        if (jsonObject == null) throw JsonParseException(AxonUtils.createLegacyAxonFault("FAULT_EMPTY_OBJECT", null))
        // Server faults are recognised by an "object" field equal to "fault" in any letter case,
        // such as "Fault", and are rethrown with the server's own code and message.
        if (jsonObject.get("object").asString.equals("fault",true)) {
            throw JsonParseException(LocalFault.createLocalFault(jsonObject.get("code").asString, jsonObject.get("message").asString, null))
        }
        return jsonObject
    }

    fun getObjectInstanceFromResponseBody(response: Response): ObjectInstance {
        val jsonObject = getJSonObjectFromResponseBody(response)
        val instance = jsonObject?.let {
            try {
                cortexParser.createObjectInstance(it)
            } catch (ex: Exception) {
                ex.printStackTrace()
                throw JsonParseException(createLegacyAxonFault("FAULT_PARSE_ERROR"))
            }
        }
        // A parser exception gives a parse-error fault, while a parser that returns null gives an
        // empty-object fault.
        return instance ?: throw JsonParseException(createLegacyAxonFault("FAULT_EMPTY_OBJECT"))
    }

    fun getObjectInstanceListFromResponseBody(response: Response): List<ObjectInstance> {
        val jsonObject = getJSonObjectFromResponseBody(response)
        val jArray: JsonArray? = jsonObject?.getAsJsonArray("data")
        val listOfInstances = mutableListOf<ObjectInstance>()
        // An element that fails to parse is logged and skipped rather than failing the whole list,
        // and a missing "data" array gives an empty list. The remaining items keep their order.
        jArray?.forEach {
            try {
                val instance = cortexParser.createObjectInstance(it.asJsonObject)
                instance?.let { parsed -> listOfInstances.add(parsed) }
            }catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return listOfInstances
    }


    /**
     * Replaces any existing file with that name.
     */
    fun saveBitmapFile(path: String, fileName: String, bitmap: Bitmap) {
        val file = File(path, fileName)
        val out = FileOutputStream(file)
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
        out.flush()
        out.close()
    }

    fun saveInputStreamAsFile(fileName: String, inputStream: InputStream, filePath: String) {
        // Reads the whole stream into memory before writing, and use closes both streams even if
        // the write fails.
        inputStream.use { FileOutputStream(File(filePath, fileName)).use { out ->
            out.write(inputStream.readBytes())
            out.flush()
        } }
    }


}
