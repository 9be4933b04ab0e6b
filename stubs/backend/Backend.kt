/*
 * Stand-in for the REST backend, which cannot be had here: an OkHttp MockWebServer whose Dispatcher
 * serves the API (`/<orgCode>/v2/...`, plus the pre-signed upload target `/uploads/<key>`) over an
 * in-memory store seeded from stubs/backend/seed.json. It checks the client key, the credentials,
 * the session cookie and upload signatures, and computes every answer from the store. Tests (and
 * runs) start it on a free loopback port and point SessionInfo at [baseUrl].
 */
package com.lorvirix.stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class Backend(seed: File = File("stubs/backend/seed.json")) : Dispatcher() {
    private val data = JsonParser.parseString(seed.readText()).asJsonObject
    val clientKey: String = data["clientKey"].asString

    /** The objects by collection; the collections are those of the seed. */
    val store: Map<String, MutableList<JsonObject>> = data.getAsJsonObject("objects").entrySet()
            .associate { (name, items) -> name to items.asJsonArray.map { it.asJsonObject }.toMutableList() }
    private val org = store.getValue("orgs").first()
    val orgCode: String = org["code"].asString

    /** What the backend sent, as `{"to","kind","token"}`: verification, password-reset, connection. */
    val outbox = mutableListOf<JsonObject>()
    private val publicCollections = data.getAsJsonArray("publicCollections").map { it.asString }.toSet()
    private val passwords = HashMap<String, String>()
    private val sessions = HashMap<String, String>()
    private val tokens = HashMap<String, Pair<String, String>>()
    private val files = HashMap<String, Pair<String, ByteArray>>()
    private val uploads = HashMap<String, Upload>()
    private val server = MockWebServer()

    private class Upload(val collection: String, val id: String, val property: String, val signature: String)

    private class Failure(val status: Int, val code: String, message: String) : Exception(message)

    init {
        store["accounts"]?.forEach { passwords[it["_id"].asString] = it.remove("password").asString }
        data.getAsJsonObject("files").entrySet().forEach { (path, file) ->
            val f = file.asJsonObject
            files[path] = f["mime"].asString to Base64.getDecoder().decode(f["base64"].asString)
        }
    }

    /** On a free loopback port, or on [port] (e.g. that of a backend stopped before). */
    fun start(port: Int = 0) = apply {
        server.dispatcher = this
        server.start(InetAddress.getLoopbackAddress(), port)
    }

    fun stop() = server.shutdown()

    /** Scheme, host and port of the running server. */
    val baseUrl: String get() = server.url("/").toString()

    /** The requests served since the last call, oldest first. */
    fun takeRequests(): List<RecordedRequest> = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.toList()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse = try {
        route(request)
    } catch (f: Failure) {
        fault(f.status, f.code, f.message)
    } catch (e: RuntimeException) {
        fault(500, "kError", e.toString())
    }

    private fun fault(status: Int, code: String, message: String?) = json(JsonObject().apply {
        addProperty("object", "fault")
        addProperty("code", code)
        addProperty("message", message)
        addProperty("status", status)
    }, status)

    private fun fail(status: Int, code: String, message: String): Nothing = throw Failure(status, code, message)

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val segments = url.pathSegments
        if (segments[0] == "uploads" && r.method == "POST") return upload(r, segments[1])
        if (segments[0] != orgCode || segments.getOrNull(1) != "v2") fail(404, "kInvalidOrg", "No such org: ${segments[0]}")
        if (r.getHeader("Lorvirix-Client-Key") != clientKey) fail(401, "kInvalidClientKey", "Unknown client key")
        val method = r.method!!
        val p = segments.drop(2)
        healthData(r, p)?.let { return it }
        val sid = r.getHeader("Cookie")?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("sid=") }?.substring(4)
        val me = sessions[sid]?.let { account(it) }
        val body by lazy { JsonParser.parseString(r.body.readUtf8().ifEmpty { "{}" }).asJsonObject }
        fun at(pattern: String): List<String>? {
            val parts = pattern.split(' ', '/')
            val actual = listOf(method) + p
            if (parts.size != actual.size || parts.indices.any { parts[it] != "*" && parts[it] != actual[it] }) return null
            return parts.indices.filter { parts[it] == "*" }.map { actual[it] }
        }
        at("GET org")?.let { return json(org) }
        at("GET locales/bundle")?.let {
            val version = url.queryParameter("version")
            if (version != null && version != org["bundleVersion"].asString) fail(404, "kNotFound", "No bundle version $version")
            return json(data["bundle"])
        }
        at("GET schemas")?.let { return json(list(data.getAsJsonArray("schemas").toList())) }
        at("POST accounts/login")?.let {
            val account = byEmail(body["email"]?.asString)
            if (account == null || passwords[account["_id"].asString] != body["password"]?.asString) fail(401, "kInvalidCredentials", "Wrong email or password")
            return signIn(account)
        }
        at("POST accounts/register")?.let { return register(body) }
        at("POST accounts/request-password-reset")?.let {
            byEmail(body["email"]?.asString)?.let { send(it, "password-reset") }
            return done(true)
        }
        at("POST accounts/reset-password")?.let {
            val accountId = redeem(body["token"]?.asString, "password-reset")
            passwords[accountId] = checkedPassword(body)
            return done(true)
        }
        at("POST accounts/*/activate")?.let { (token) ->
            account(redeem(token, "verification"))!!.addProperty("state", "verified")
            return done(true)
        }
        at("POST accounts/me/logout")?.let {
            sessions.remove(sid)
            signedIn(me)
            return done(true).setHeader("Set-Cookie", "sid=; Path=/; Max-Age=0")
        }
        at("POST accounts/me/resend-verification")?.let {
            send(signedIn(me), "verification")
            return done(true)
        }
        at("POST accounts/me/update-password")?.let {
            val id = signedIn(me)["_id"].asString
            if (passwords[id] != body["current"]?.asString) fail(401, "kInvalidCredentials", "Wrong current password")
            passwords[id] = checkedPassword(body)
            return done(true)
        }
        // the app's invitations: the PIN (or the invite link's token) checked, a new PIN sent
        at("POST invitations/verify")?.let { return done(verifyInvitation(body)) }
        at("POST invitations/resend")?.let { return done(resendPin(body)) }
        at("POST c_task_responses")?.let { return taskResponse(body, me) }
        if (p[0] == "connections") return connections(method, p, signedIn(me), url)
        if (p[0] == "notifications") return notifications(method, p, signedIn(me))
        at("POST */*/connections")?.let { (collection, id) -> return connect(find(collection, id, signedIn(me)), collection, body, me!!) }
        return objects(method, p, me, lazy { body }, url)
    }

    /**
     * Health samples: every account is issued a bearer token in its property c_health_token; `POST account/<id>/c_health_data`
     * with it keeps a JSON array of samples in "c_health_data" as an unordered bulk insert: an invalid sample rejects the batch
     * (kValidationError), one of the same type, times and source as a kept one is skipped (kDuplicateKey), the others are kept.
     */
    private fun healthData(r: RecordedRequest, p: List<String>): MockResponse? {
        store.getValue("accounts").filter { !it.has("c_health_token") }.forEach { it.addProperty("c_health_token", newId()) }
        if (p.firstOrNull() == "c_health_data") fail(403, "kAccessDenied", "Health data is reached through its account")
        if (r.method != "POST" || p.size != 3 || p[0] != "account" || p[2] != "c_health_data") return null
        val token = account(p[1])?.get("c_health_token")?.asString
        if (token == null || r.getHeader("Authorization") != "Bearer $token") fail(401, "kInvalidToken", "No valid bearer token")
        val samples = JsonParser.parseString(r.body.clone().readUtf8()).asJsonArray.map { it.asJsonObject }
        fun valid(s: JsonObject) = runCatching {
            s["c_type"].asString.isNotEmpty() && s["c_uuid"].asString.isNotEmpty() && s["c_value"].asString.toDouble().isFinite() &&
                    !java.time.Instant.parse(s["c_start"].asString).isAfter(java.time.Instant.parse(s["c_end"].asString))
        }.getOrDefault(false)
        fun key(s: JsonObject) = listOf("c_account", "c_type", "c_start", "c_end", "c_source_app", "c_device_uid").map { s[it] }
        val kept = store.getValue("c_health_data")
        var code = "kValidationError"
        var rejected = samples.indices.filterNot { valid(samples[it]) }
        if (rejected.isEmpty()) {
            code = "kDuplicateKey"
            rejected = samples.indices.filter { i ->
                val sample = samples[i].deepCopy().apply { addProperty("c_account", p[1]) }
                kept.any { key(it) == key(sample) }.also { if (!it) kept.add(sample.apply { addProperty("_id", newId()); addProperty("object", "c_health_data") }) }
            }
            if (rejected.isEmpty()) return json(list(kept.takeLast(samples.size)), 201)
        }
        return json(JsonObject().apply {
            addProperty("object", "fault")
            addProperty("code", code)
            addProperty("message", "${rejected.size} of ${samples.size} samples not kept")
            add("faults", JsonArray().apply { rejected.forEach { add(JsonObject().apply { addProperty("code", code); addProperty("path", "[$it]") }) } })
        }, 400)
    }

    private fun objects(method: String, p: List<String>, me: JsonObject?, body: Lazy<JsonObject>, url: HttpUrl): MockResponse {
        val collection = p[0]
        val items = store[collection] ?: fail(404, "kInvalidObject", "No such object: $collection")
        if (method != "GET" || collection !in publicCollections) signedIn(me)
        if (collection == "accounts" && (p.size == 1 || method == "DELETE")) fail(403, "kAccessDenied", "Accounts are reached as 'me'")
        if (collection == "orgs" && method != "GET" && me!!.getAsJsonArray("roles")?.contains(JsonParser.parseString("\"admin\"")) != true)
            fail(403, "kAccessDenied", "Only an administrator changes the org")
        if (p.size == 1) return when (method) {
            "GET" -> {
                val where = url.queryParameter("where")?.let { JsonParser.parseString(it).asJsonObject }
                json(list(items.filter { item -> where == null || where.entrySet().all { (k, v) -> item[k] == v } }))
            }
            "POST" -> {
                val created = JsonObject().apply {
                    addProperty("_id", newId())
                    addProperty("object", data.getAsJsonArray("schemas").map { it.asJsonObject }
                            .firstOrNull { it["collection"].asString == collection }?.get("name")?.asString ?: collection)
                    add("creator", JsonObject().apply { add("_id", me!!["_id"]) })
                }
                items.add(created)
                json(merge(collection, created, body.value), 201)
            }
            else -> fail(405, "kInvalidRequest", "$method $collection")
        }
        // any signed-in account may read the files (e.g. the image) of another account
        val target = find(collection, p[1], me, ownAccount = p.size < 4 || method != "GET")
        val id = target["_id"].asString
        return when ("$method ${p.size}") {
            "GET 2" -> json(target)
            "PUT 2" -> json(merge(collection, target, body.value))
            "DELETE 2" -> {
                items.remove(target)
                done(true)
            }
            "GET 3" -> json(list((target[p[2]] as? JsonArray)?.toList() ?: fail(404, "kNotFound", "No list ${p[2]}")))
            "POST 3" -> {
                val entry = body.value.deepCopy().apply { addProperty("_id", newId()) }
                (target[p[2]] as? JsonArray ?: JsonArray().also { target.add(p[2], it) }).add(entry)
                json(entry, 201)
            }
            "POST 4" -> if (p[3] == "upload") json(pendingFacet(collection, id, p[2], body.value)) else fail(404, "kNotFound", p[3])
            "GET 4" -> {
                if (p[3] != "content") fail(404, "kNotFound", p[3])
                val (mime, bytes) = files["$collection/$id/${p[2]}/content"] ?: fail(404, "kNotFound", "No file ${p[2]}")
                MockResponse().setHeader("Content-Type", mime).setBody(okio.Buffer().write(bytes))
            }
            else -> fail(405, "kInvalidRequest", "$method ${p.joinToString("/")}")
        }
    }

    /** Sets the given properties, but not those the backend keeps; a new facet gets its upload. */
    private fun merge(collection: String, target: JsonObject, properties: JsonObject): JsonObject {
        properties.entrySet().filter { it.key !in setOf("_id", "object", "creator", "password", "state", "roles") }.forEach { (k, v) ->
            val facet = (v as? JsonObject)?.takeIf { it["object"]?.asString == "facet" }
            target.add(k, if (facet != null) pendingFacet(collection, target["_id"].asString, k, facet) else v)
        }
        return target
    }

    /** A facet waiting for its file, with an upload descriptor that replaces any earlier one. */
    private fun pendingFacet(collection: String, id: String, property: String, file: JsonObject): JsonObject {
        val key = newId()
        val signature = newId()
        uploads.values.removeIf { it.collection == collection && it.id == id && it.property == property }
        uploads[key] = Upload(collection, id, property, signature)
        val filename = (file["filename"] ?: file["fileName"]).asString
        val mime = (file["mime"] ?: file["mimeType"]).asString
        fun field(k: String, v: String) = JsonObject().apply { addProperty("key", k); addProperty("value", v) }
        val facet = JsonObject().apply {
            addProperty("object", "facet")
            addProperty("filename", filename)
            addProperty("mime", mime)
            addProperty("path", "$collection/$id/$property/content")
            addProperty("state", "pending")
            add("upload", JsonObject().apply {
                addProperty("name", property)
                addProperty("fileName", filename)
                addProperty("mimeType", mime)
                addProperty("uploadUrl", server.url("/uploads/$key").toString())
                add("fields", JsonArray().apply { add(field("key", key)); add(field("signature", signature)) })
                addProperty("refreshPath", "$collection/$id/$property/upload")
            })
        }
        find(collection, id, null).add(property, facet)
        return facet
    }

    /** The pre-signed upload target: a form with the descriptor's fields and the file. */
    private fun upload(r: RecordedRequest, key: String): MockResponse {
        val boundary = r.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val form = HashMap<String, Pair<String?, ByteArray>>()
        MultipartReader(r.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"]!!)!!.groupValues[1]
                form[name] = part.headers["Content-Type"] to part.body.readByteArray()
            }
        }
        val upload = uploads[key]
        if (upload == null || form["key"]?.second?.decodeToString() != key || form["signature"]?.second?.decodeToString() != upload.signature)
            fail(403, "kAccessDenied", "The upload signature is not valid (any more)")
        val (mime, bytes) = form["file"] ?: fail(400, "kInvalidArgument", "No file")
        uploads.remove(key)
        val facet = find(upload.collection, upload.id, null).getAsJsonObject(upload.property)
        files[facet["path"].asString] = (mime ?: facet["mime"].asString) to bytes
        facet.remove("upload")
        facet.addProperty("state", "ready")
        facet.addProperty("size", bytes.size)
        return MockResponse().setResponseCode(204)
    }

    private fun connections(method: String, p: List<String>, me: JsonObject, url: HttpUrl): MockResponse {
        val all = store.getValue("connections")
        val mine = all.filter { it["creator"].asJsonObject["_id"] == me["_id"] || isTarget(it, me) }
        if (p.size == 1 && method == "GET") return json(list(mine.filter { c -> url.queryParameter("state")?.let { c["state"].asString == it } ?: true }))
        val connection = mine.firstOrNull { it["_id"].asString == p.getOrNull(1) } ?: fail(404, "kNotFound", "No connection ${p.getOrNull(1)}")
        return when ("$method ${p.drop(2).joinToString("/")}") {
            "GET " -> json(connection)
            "DELETE " -> {
                all.remove(connection)
                done(true)
            }
            "POST accept", "POST reject" -> {
                if (!isTarget(connection, me) || connection["state"].asString != "pending") fail(403, "kAccessDenied", "Not a connection offered to you")
                connection.addProperty("state", if (p[2] == "accept") "active" else "rejected")
                connection.add("target", reference(me))
                json(connection)
            }
            else -> fail(405, "kInvalidRequest", "$method ${p.joinToString("/")}")
        }
    }

    private fun isTarget(connection: JsonObject, me: JsonObject): Boolean {
        val target = connection["target"].asJsonObject
        return target["_id"] == me["_id"] || target["email"]?.asString.equals(me["email"].asString, true)
    }

    /** Pending connections to an object, one per target account or email (a team gives its members). */
    private fun connect(context: JsonObject, collection: String, body: JsonObject, me: JsonObject): MockResponse {
        val targets = (body["targets"] as? JsonArray ?: fail(400, "kInvalidArgument", "No targets")).flatMap { element ->
            val t = element.asJsonObject
            when {
                t.has("_id") -> listOf(reference(account(t["_id"].asString) ?: fail(404, "kNotFound", "No account ${t["_id"]}")))
                t.has("email") -> listOf(byEmail(t["email"].asString)?.let { reference(it) } ?: JsonObject().apply { add("email", t["email"]) })
                t.has("team") -> find("teams", t["team"].asString, me).getAsJsonArray("members").map { reference(account(it.asString)!!) }
                else -> fail(400, "kInvalidArgument", "A target needs an _id, email or team")
            }
        }
        val made = targets.map { target ->
            JsonObject().apply {
                addProperty("_id", newId())
                addProperty("object", "connection")
                addProperty("state", "pending")
                add("context", JsonObject().apply { addProperty("object", collection); add("_id", context["_id"]) })
                add("creator", reference(me))
                add("target", target)
            }.also { outbox.add(JsonObject().apply { add("to", target["email"]); addProperty("kind", "connection"); add("token", it["_id"]) }) }
        }
        store.getValue("connections").addAll(made)
        return json(list(made), 201)
    }

    private fun notifications(method: String, p: List<String>, me: JsonObject): MockResponse {
        val all = store.getValue("notifications")
        val mine = all.filter { it["account"] == me["_id"] && (p.size == 1 || it["type"].asString == p[1]) }
        return when (method) {
            "GET" -> json(list(mine))
            "DELETE" -> {
                all.removeAll(mine)
                done(mine.size)
            }
            else -> fail(405, "kInvalidRequest", "$method notifications")
        }
    }

    private fun register(body: JsonObject): MockResponse {
        val email = body["email"]?.asString ?: fail(400, "kValidationError", "An email is required")
        if (byEmail(email) != null) fail(400, "kDuplicateKey", "An account with this email exists")
        val password = checkedPassword(body)
        val account = body.deepCopy().apply {
            remove("password")
            addProperty("_id", newId())
            addProperty("object", "account")
            addProperty("state", "unverified")
            add("roles", JsonArray())
        }
        store.getValue("accounts").add(account)
        passwords[account["_id"].asString] = password
        send(account, "verification")
        return signIn(account)
    }

    private fun checkedPassword(body: JsonObject): String {
        val password = body["password"]?.asString ?: ""
        if (password.length < 8) fail(400, "kValidationError", "A password has at least 8 characters")
        return password
    }

    private fun signIn(account: JsonObject): MockResponse {
        val sid = newId()
        sessions[sid] = account["_id"].asString
        return json(account).setHeader("Set-Cookie", "sid=$sid; Path=/; Max-Age=86400; HttpOnly")
    }

    private fun send(account: JsonObject, kind: String) {
        val token = newId()
        tokens[token] = kind to account["_id"].asString
        outbox.add(JsonObject().apply { add("to", account["email"]); addProperty("kind", kind); addProperty("token", token) })
    }

    private fun redeem(token: String?, kind: String): String {
        val (tokenKind, accountId) = tokens[token] ?: fail(400, "kInvalidToken", "Unknown or used token")
        if (tokenKind != kind) fail(400, "kInvalidToken", "Not a $kind token")
        tokens.remove(token)
        return accountId
    }

    private val invitations by lazy { data.getAsJsonArray("invitations").map { it.asJsonObject } }

    /** The invitation to the body's study (`c_study`) for its email. */
    private fun invitation(body: JsonObject) =
            invitations.firstOrNull { it["c_study"] == body["c_study"] && it["email"].asString.equals(body["email"]?.asString, true) }

    /** Whether an invitation has the body's token, or its study, email and PIN. */
    private fun verifyInvitation(body: JsonObject) =
            body["token"] != null && invitations.any { it["token"] == body["token"] } || invitation(body)?.let { it["pin"] == body["pin"] } == true

    /** A new PIN for the invitation, sent to its email. */
    private fun resendPin(body: JsonObject): Boolean {
        val found = invitation(body) ?: fail(404, "kNotFound", "No invitation for ${body["email"]?.asString}")
        found.addProperty("pin", (100000..999999).random().toString())
        outbox.add(JsonObject().apply { add("to", found["email"]); addProperty("kind", "invitation-pin"); add("token", found["pin"]) })
        return true
    }

    private fun signedIn(me: JsonObject?) = me ?: fail(401, "kNotLoggedIn", "Sign in first")

    private fun account(id: String) = store.getValue("accounts").firstOrNull { it["_id"].asString == id }

    private fun byEmail(email: String?) = store.getValue("accounts").firstOrNull { it["email"].asString.equals(email, true) }

    private fun find(collection: String, id: String, me: JsonObject?, ownAccount: Boolean = true): JsonObject {
        val wanted = if (collection == "accounts" && id == "me") signedIn(me)["_id"].asString else id
        if (collection == "accounts" && ownAccount && me != null && wanted != me["_id"].asString) fail(403, "kAccessDenied", "Not your account")
        return store[collection]?.firstOrNull { it["_id"].asString == wanted } ?: fail(404, "kNotFound", "No $collection $id")
    }

    private fun reference(account: JsonObject) = JsonObject().apply {
        listOf("_id", "email", "name", "image").forEach { key -> account[key]?.let { add(key, it) } }
    }

    private fun newId() = UUID.randomUUID().toString().replace("-", "").take(24)

    private fun list(items: List<JsonElement>) = JsonObject().apply {
        addProperty("object", "list")
        add("data", JsonArray().apply { items.forEach { add(it) } })
        addProperty("hasMore", false)
    }

    private fun done(data: Any) = json(JsonObject().apply {
        addProperty("object", "result")
        add("data", JsonParser.parseString(data.toString()))
    })

    private fun json(body: JsonElement, status: Int = 200): MockResponse =
            MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    /** A task's answers: anyone answers a public group's task, else a signed-in member of the task's group. */
    private fun taskResponse(body: JsonObject, me: JsonObject?): MockResponse {
        val task = find("c_tasks", body["c_task"]?.asString ?: "", null)
        val group = find("c_groups", task["c_group"].asString, null)
        if (group["c_public"]?.asBoolean != true && signedIn(me)["c_group"] != task["c_group"]) fail(403, "kAccessDenied", "Not a task of your group")
        val response = body.deepCopy().apply {
            addProperty("_id", newId())
            addProperty("object", "c_task_response")
            me?.let { add("creator", reference(it)) }
        }
        store.getValue("c_task_responses").add(response)
        return json(response, 201)
    }
}
