package com.lorvirix.cortex.api

import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

/**
 * The backend's REST calls. Each takes its full URL, built by [HttpClient] from the session info.
 */
interface LorvirixApi {
    @GET
    fun get(@Url url: String): Call<JsonObject>

    @POST
    fun post(@Url url: String, @Body body: JsonObject): Call<JsonObject>

    @PUT
    fun put(@Url url: String, @Body body: JsonObject): Call<JsonObject>

    @DELETE
    fun delete(@Url url: String): Call<JsonObject>

    @GET
    fun download(@Url url: String): Call<ResponseBody>
}
