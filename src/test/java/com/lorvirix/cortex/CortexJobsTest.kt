/*
 * Runs each API command and helper through the Koin graph built from cortexModule against the
 * local Backend server, checking the result or fault that reaches the callback. CortexTestBase
 * gives every test a fresh Backend and Koin graph. Tests log in with login where needed, fetch
 * commands with get and run them through await, which returns a (result, fault) pair. Some tests
 * also read the Backend's recorded requests and its outbox of sent messages to check headers and
 * emailed tokens. Session state carries from one call to the next through SessionInfo,
 * ApiClient.currentUser and the backend's data, so the order of calls inside a test matters.
 */
package com.lorvirix.cortex

import android.graphics.Bitmap
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.lorvirix.cortex.api.ApiClient
import com.lorvirix.cortex.api.AssetUploader
import com.lorvirix.cortex.api.HeaderInterceptor
import com.lorvirix.cortex.api.commands.account.AccountLogoutCommand
import com.lorvirix.cortex.api.commands.account.RequestPasswordResetCommand
import com.lorvirix.cortex.api.commands.connections.GetConnectionCreatorThumbnailCommand
import com.lorvirix.cortex.api.commands.connections.GetConnectionTargetThumbnailCommand
import com.lorvirix.cortex.api.commands.legacy.account.AccountActivationCommand
import com.lorvirix.cortex.api.commands.legacy.account.GetCurrentAccountCommand
import com.lorvirix.cortex.api.commands.legacy.account.RegisterAccountCommand
import com.lorvirix.cortex.api.commands.legacy.account.ResendAccountVerificationCommand
import com.lorvirix.cortex.api.commands.legacy.account.ResetPasswordCommand
import com.lorvirix.cortex.api.commands.legacy.account.UpdateAccountCommand
import com.lorvirix.cortex.api.commands.legacy.account.UpdatePasswordCommand
import com.lorvirix.cortex.api.commands.legacy.connections.AcceptConnectionCommand
import com.lorvirix.cortex.api.commands.legacy.connections.CreateConnectionCommand
import com.lorvirix.cortex.api.commands.legacy.connections.GetConnectionCommand
import com.lorvirix.cortex.api.commands.legacy.connections.ListConnectionsCommand
import com.lorvirix.cortex.api.commands.legacy.connections.RejectConnectionCommand
import com.lorvirix.cortex.api.commands.legacy.connections.RemoveConnectionCommand
import com.lorvirix.cortex.api.commands.legacy.invite.InviteByAccountIdCommand
import com.lorvirix.cortex.api.commands.legacy.invite.InviteByEmailCommand
import com.lorvirix.cortex.api.commands.legacy.invite.InviteByTeamIdCommand
import com.lorvirix.cortex.api.commands.legacy.notifications.ClearNotificationsByTypeCommand
import com.lorvirix.cortex.api.commands.legacy.notifications.ClearNotificationsCommand
import com.lorvirix.cortex.api.commands.legacy.notifications.ListNotificationsCommand
import com.lorvirix.cortex.api.commands.legacy.org.GetOrgBundleCommand
import com.lorvirix.cortex.api.commands.legacy.org.GetOrgCommand
import com.lorvirix.cortex.api.commands.legacy.org.GetOrgSchemasCommand
import com.lorvirix.cortex.api.commands.legacy.org.UpdateOrgCommand
import com.lorvirix.cortex.api.commands.misc.ContentDownloaderCommand
import com.lorvirix.cortex.api.commands.misc.DownloadFileCommand
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import com.lorvirix.cortex.api.commands.objects.CreateListObjectCommand
import com.lorvirix.cortex.api.commands.objects.CreateObjectCommand
import com.lorvirix.cortex.api.commands.objects.DeleteObjectCommand
import com.lorvirix.cortex.api.commands.objects.GetObjectCommand
import com.lorvirix.cortex.api.commands.objects.ListObjectsCommand
import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand
import com.lorvirix.cortex.api.commands.org.GetOrgPublicInfoCommand
import com.lorvirix.cortex.di.cortexModule
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.bundle.BundleManager
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.FileUpload
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.SchemaManager
import com.lorvirix.cortex.model.primitives.ObjectId
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.core.context.stopKoin
import org.koin.core.get
import org.koin.core.qualifier.named

/** J20-J29: each job through cortexModule, as the app joins it, against the backend stand-in. */
class CortexJobsTest : CortexTestBase() {
    /**
     * Parses literal JSON used as command bodies; it throws if the text is not a JSON object.
     */
    private fun json(text: String) = JsonParser.parseString(text).asJsonObject
    /**
     * Follows a dotted path through nested objects, so "name.first" reads json["name"]["first"]; a
     * missing key gives null, and the next step or asString then throws, which fails the test.
     */
    private fun ObjectInstance.text(path: String) = path.split('.').fold(json as com.google.gson.JsonElement) { e, k -> e.asJsonObject[k] }.asString

    @Test
    fun everyBindingResolves() {
        val definitions = cortexModule.rootScope.definitions
        // The count is pinned, so adding or removing a binding in cortexModule means changing this
        // number.
        assertEquals(60, definitions.size)
        // Resolving each definition by its primary type and qualifier makes any binding whose
        // dependencies cannot be built throw here; the resolved objects are not used.
        definitions.forEach { getKoin().get<Any>(it.primaryType, it.qualifier, null) }
        assertEquals(app.filesDir, get<File>(named("appFilesFolder")))
    }

    @Test
    fun clientKeyOnEveryCallAndSessionKeptAcrossRestart() {
        // Koin is stopped and restarted after login, so every singleton is rebuilt; the following
        // current-account call still succeeds, which shows the session is restored from state kept
        // outside the graph.
        login(ADA, ADA_PASSWORD)
        stopKoin()
        startCortex()
        assertEquals(ADA, await(get<GetCurrentAccountCommand>()::execute).first!!.text("email"))
        // A changed clientKey is sent on the next request, and the backend rejects it with
        // kInvalidClientKey.
        get<SessionInfo>().clientKey = "another-key"
        assertEquals("kInvalidClientKey", await(get<GetCurrentAccountCommand>()::execute).second!!.code)
        // Every recorded request carries the client key header, and only the last one, sent after
        // the change, carries another-key.
        val keys = backend.takeRequests().map { it.getHeader(HeaderInterceptor.CLIENT_KEY_HEADER) }
        assertEquals(listOf(backend.clientKey, backend.clientKey, backend.clientKey, "another-key"), keys)
    }

    @Test
    fun loginCurrentAccountLogout() {
        // A failed login returns a fault and leaves currentUser null.
        assertEquals("kInvalidCredentials", login(ADA, "wrong-password").second!!.code)
        assertNull(get<ApiClient>().currentUser)
        val (account, _) = login(ADA, ADA_PASSWORD)
        assertEquals("5f1a000000000000000000a1", account!!.id.stringRepresentation())
        // A successful login stores the returned account as currentUser.
        assertEquals(account, get<ApiClient>().currentUser)
        // Logout clears currentUser, and the next call gets kNotLoggedIn from the backend, so the
        // server-side session is gone as well.
        assertEquals(true, await(get<AccountLogoutCommand>()::execute).first)
        assertNull(get<ApiClient>().currentUser)
        assertEquals("kNotLoggedIn", await(get<GetCurrentAccountCommand>()::execute).second!!.code)
    }

    @Test
    fun accountLifecycle() {
        val email = "cy@example.org"
        // Registration takes the account JSON and the password separately, and the new account
        // becomes currentUser at once.
        val (registered, _) = await { get<RegisterAccountCommand>().execute(json("""{"email":"$email","name":{"first":"Cy"}}"""), "cy-secret-3", it) }
        assertEquals("unverified", registered!!.text("state"))
        assertEquals(registered, get<ApiClient>().currentUser)
        assertEquals(true, await(get<ResendAccountVerificationCommand>()::execute).first)
        // The token is taken from the last verification message to this address, so the one sent
        // by the resend call is used.
        val token = backend.outbox.last { it["to"].asString == email && it["kind"].asString == "verification" }["token"].asString
        assertEquals(true, await { get<AccountActivationCommand>().execute(token, it) }.first)
        val (updated, _) = await { get<UpdateAccountCommand>().execute(json("""{"name":{"first":"Cyd"}}"""), it) }
        assertEquals("Cyd", updated!!.text("name.first"))
        assertEquals("verified", get<ApiClient>().currentUser!!.text("state"))
        // Changing the password needs the current one; the reset below then replaces cy-secret-4
        // with cy-secret-5, which the two logins at the end confirm.
        assertEquals(true, await { get<UpdatePasswordCommand>().execute("cy-secret-3", "cy-secret-4", it) }.first)
        assertEquals(true, await { get<RequestPasswordResetCommand>().execute(email, it) }.first)
        val reset = backend.outbox.last { it["kind"].asString == "password-reset" }["token"].asString
        assertEquals(true, await { get<ResetPasswordCommand>().execute(reset, "cy-secret-5", it) }.first)
        assertEquals("kInvalidCredentials", login(email, "cy-secret-4").second!!.code)
        assertEquals("Cyd", login(email, "cy-secret-5").first!!.text("name.first"))
    }

    @Test
    fun orgInfoBundleSchemasAndContent() {
        // Public org info is fetched before any login.
        val (info, _) = await(get<GetOrgPublicInfoCommand>()::execute)
        assertEquals("lorvirix-test", info!!["code"].asString)
        val session = get<SessionInfo>()
        // The public info call also fills orgId, bundleVersion and schemasETag in SessionInfo.
        assertEquals(listOf("5f1a00000000000000000001", "7", "schemas-3"),
                listOf(session.orgId!!.stringRepresentation(), session.bundleVersion, session.schemasETag))
        login(ADA, ADA_PASSWORD)
        assertEquals("Lorvirix Test", await(get<GetOrgCommand>()::execute).first!!.text("name"))
        assertEquals("Renamed", await { get<UpdateOrgCommand>().execute(json("""{"name":"Renamed"}"""), it) }.first!!.text("name"))
        assertEquals("Bienvenido", await(get<GetOrgBundleCommand>()::execute).first!!.getAsJsonObject("locales").getAsJsonObject("es_ES")["welcome"].asString)
        assertEquals(3, await(get<GetOrgSchemasCommand>()::execute).first!!.getAsJsonArray("data").size())
        // ContentDownloaderCommand stores the bundle in BundleManager and the schemas in
        // SchemaManager, as the next two asserts show.
        assertEquals(true, await(get<ContentDownloaderCommand>()::execute).first)
        assertEquals("7", get<BundleManager>().bundle!!["version"].asString)
        assertEquals(3, get<SchemaManager>().schemas!!.getAsJsonArray("data").size())

        // Binds a loopback port, builds its URL and closes the socket when use ends, so nothing
        // listens at the new base URL; the call then fails with the generic kException code and
        // not an HTTP fault.
        session.baseUrl = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { "http://${it.inetAddress.hostAddress}:${it.localPort}/" }
        assertEquals("kException", await(get<GetOrgPublicInfoCommand>()::execute).second!!.code)
    }

    @Test
    fun objectsCreateListGetUpdateDelete() {
        login(BEN, BEN_PASSWORD)
        // The path names the plural c_studies, while the created instance reports its object as
        // c_study.
        val (created, _) = await { get<CreateObjectCommand>().execute("c_studies", json("""{"c_name":"Second"}"""), it) }
        assertEquals("c_study", created!!.text("object"))
        val id = created.id
        assertEquals("Second", await { get<GetObjectCommand>().execute("c_studies", id, it) }.first!!.text("c_name"))
        await<ObjectInstance> { get<UpdateObjectCommand>().execute("c_studies", id, json("""{"c_name":"Third"}"""), it) }
        // The filter is a JSON object; after the update, only this instance matches c_name Third.
        val found = await<List<ObjectInstance>> { get<ListObjectsCommand>().execute("c_studies", json("""{"c_name":"Third"}"""), it) }.first!!
        assertEquals(listOf(id), found.map { it.id })
        // Each CreateListObjectCommand call answers with the whole list, so after the second call
        // it holds both notes in insertion order.
        await<List<ObjectInstance>> { get<CreateListObjectCommand>().execute("c_studies", id, "c_notes", json("""{"c_text":"one"}"""), it) }
        val (notes, _) = await<List<ObjectInstance>> { get<CreateListObjectCommand>().execute("c_studies", id, "c_notes", json("""{"c_text":"two"}"""), it) }
        assertEquals(listOf("one", "two"), notes!!.map { it.text("c_text") })
        assertEquals(true, await<Boolean> { get<DeleteObjectCommand>().execute("c_studies", id, it) }.first)
        // A deleted instance gives kNotFound on get.
        assertEquals("kNotFound", await<ObjectInstance> { get<GetObjectCommand>().execute("c_studies", id, it) }.second!!.code)
    }

    @Test
    fun connectionsAndThumbnails() {
        login(ADA, ADA_PASSWORD)
        // Two targets address the same account, one by _id and one by email, and each gets its own
        // pending connection.
        val targets = JsonArray().apply { add(json("""{"_id":"$BEN_ID"}""")); add(json("""{"email":"$BEN"}""")) }
        val (made, _) = await<List<ObjectInstance>> { get<CreateConnectionCommand>().execute("c_studies", ObjectId(STUDY_ID), targets, it) }
        assertEquals(listOf("pending", "pending"), made!!.map { it.text("state") })
        // The creator and target thumbnails are decoded into bitmaps; width 3 and height 4 are the
        // sizes of the images the backend serves.
        assertEquals(3, await<Bitmap> { get<GetConnectionCreatorThumbnailCommand>().execute(made[0], it) }.first!!.width)
        assertEquals(4, await<Bitmap> { get<GetConnectionTargetThumbnailCommand>().execute(made[0], it) }.first!!.height)
        await(get<AccountLogoutCommand>()::execute)
        login(BEN, BEN_PASSWORD)
        // Ben sees both pending connections created by Ada.
        assertEquals(2, await<List<ObjectInstance>> { get<ListConnectionsCommand>().execute("pending", it) }.first!!.size)
        assertEquals("active", await<ObjectInstance> { get<AcceptConnectionCommand>().execute(made[0].id, it) }.first!!.text("state"))
        assertEquals("rejected", await<ObjectInstance> { get<RejectConnectionCommand>().execute(made[1].id, it) }.first!!.text("state"))
        assertEquals(true, await<Boolean> { get<RemoveConnectionCommand>().execute(made[0].id, it) }.first)
        assertEquals("kNotFound", await<ObjectInstance> { get<GetConnectionCommand>().execute(made[0].id, it) }.second!!.code)
        // With a null state filter, all remaining connections are listed; made[0] was removed, so
        // only the rejected one is left.
        assertEquals(listOf(made[1].id), await<List<ObjectInstance>> { get<ListConnectionsCommand>().execute(null, it) }.first!!.map { it.id })
    }

    @Test
    fun invitesByAccountIdEmailAndTeam() {
        login(ADA, ADA_PASSWORD)
        val study = ObjectId(STUDY_ID)
        val byId = await<List<ObjectInstance>> { get<InviteByAccountIdCommand>().execute("c_studies", study, ObjectId(BEN_ID), it) }.first!!
        val byEmail = await<List<ObjectInstance>> { get<InviteByEmailCommand>().execute("c_studies", study, "dee@example.org", it) }.first!!
        val byTeam = await<List<ObjectInstance>> { get<InviteByTeamIdCommand>().execute("c_studies", study, ObjectId("5f1a000000000000000000f1"), it) }.first!!
        // Each invite command answers with a list of connections; joined in order, they target
        // Ben, the new address and Ben again through the team.
        assertEquals(listOf(BEN, "dee@example.org", BEN), (byId + byEmail + byTeam).map { it.text("target.email") })
        assertEquals(STUDY_ID, byTeam[0].text("context._id"))
        // Exactly one message goes to the unregistered address, and its token is the id of the
        // connection made for it.
        assertEquals(byEmail[0].id.stringRepresentation(), backend.outbox.single { it["to"].asString == "dee@example.org" }["token"].asString)
    }

    @Test
    fun notificationsListClearByTypeClear() {
        login(ADA, ADA_PASSWORD)
        // Lists again on every call, so each assert sees the backend after the clear before it.
        fun types() = await(get<ListNotificationsCommand>()::execute).first!!.map { it.text("type") }
        assertEquals(listOf("c_task_reminder", "c_message"), types())
        // Clearing by type removes only c_message notifications.
        assertEquals(true, await<Boolean> { get<ClearNotificationsByTypeCommand>().execute("c_message", it) }.first)
        assertEquals(listOf("c_task_reminder"), types())
        assertEquals(true, await(get<ClearNotificationsCommand>()::execute).first)
        assertEquals(emptyList<String>(), types())
    }

    /**
     * Creates a study whose c_image facet declares a filename and a mime type; the backend returns
     * the facet with a content path and an upload descriptor, which CortexParser reads under the
     * key upload into a FileUpload. The path is returned for later downloads.
     */
    private fun pendingUpload(mime: String): Pair<String, FileUpload> {
        val facet = json("""{"c_image":{"object":"facet","filename":"photo","mime":"$mime"}}""")
        val (study, _) = await { get<CreateObjectCommand>().execute("c_studies", facet, it) }
        val image = study!!.json.getAsJsonObject("c_image")
        return image["path"].asString to get<CortexParser>().parse(image, "upload", FileUpload::class.java) as FileUpload
    }

    @Test
    fun uploadAndDownloadImagesAndFiles() {
        login(BEN, BEN_PASSWORD)
        // PNG and JPEG are each uploaded; the paired format recompresses the same bitmap locally
        // so the bytes can be compared.
        for ((mime, format) in listOf("image/png" to Bitmap.CompressFormat.PNG, "image/jpeg" to Bitmap.CompressFormat.JPEG)) {
            val (path, upload) = pendingUpload(mime)
            val image = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888)
            assertEquals(true, await<Boolean> { get<UploadImageCommand>().execute(image, upload, it) }.first)
            assertEquals(5, await<Bitmap> { get<DownloadImageCommand>().execute(path, it) }.first!!.width)
            // Compressing at quality 100 reproduces the bytes sent; the byte-for-byte assert holds
            // only if the uploader encodes this mime type the same way.
            val sent = java.io.ByteArrayOutputStream().also { image.compress(format, 100, it) }.toByteArray()
            assertArrayEquals(sent, await<java.io.InputStream> { get<DownloadFileCommand>().execute(path, it) }.first!!.readBytes())
            // downloadFileAtPath is a suspend function, hence runBlocking; its result holds either
            // data or a fault.
            assertArrayEquals(sent, runBlocking { get<ApiClient>().downloadFileAtPath(path) }.data!!.readBytes())
        }
        // an image type with no compress format fails through the callback
        val gif = pendingUpload("image/gif").second
        val (done, fault) = await<Boolean> { get<UploadImageCommand>().execute(Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888), gif, it) }
        // The failure comes back as false with the kLocalFaultCodeCantParseErrorOrFault code.
        assertEquals(false to "kLocalFaultCodeCantParseErrorOrFault", done to fault!!.code)
        // A path with no uploaded content gives a kNotFound fault.
        assertEquals("kNotFound", runBlocking { get<ApiClient>().downloadFileAtPath("c_studies/$STUDY_ID/c_image/content") }.fault!!.code)
    }

    @Test
    fun uploadDataReportsProgressAndRefreshesAnExpiredUpload() {
        login(BEN, BEN_PASSWORD)
        val (path, upload) = pendingUpload("text/plain")
        // a fresh descriptor for the same property makes the first one stale
        val twin = FileUpload(upload.name, upload.fileName, upload.mimeType(), upload.uploadUrl, upload.fields, path.replace("/content", "/upload"))
        assertEquals(true, await<Boolean> { callback -> twin.refreshUpload { callback.call(it, null) } }.first)
        // Synchronized, because observers may be called on threads other than the test thread.
        val posted = java.util.Collections.synchronizedList(ArrayList<String>())
        val center = get<NotificationCenter>()
        listOf("kMDStartedUploadOperation", "kMDNotificationUploadOperationProgress", "kMDNotificationUploadOperationEndedSuccessfully",
                "kMDNotificationUploadOperationEndedErroneously").forEach { name -> center.addObserver(name) { posted.add(name) } }
        // 5000 bytes in a repeating run of 0 to 250, so the final download comparison notices
        // dropped or reordered chunks.
        val data = ByteArray(5000) { (it % 251).toByte() }

        // With the default config, the stale descriptor is rejected with an HTTP 403 fault.
        val (failed, fault) = await<Boolean> { get<AssetUploader>().uploadData(data, upload, it) }
        assertEquals(false to 403, failed to (fault as com.lorvirix.cortex.model.LocalFault.HTTPFault).status)
        // The ended notification can come after the callback, so the test waits for it before
        // checking the first and last names.
        waitUntil { synchronized(posted) { posted.any { it.contains("Ended") } } }
        assertEquals(listOf("kMDStartedUploadOperation", "kMDNotificationUploadOperationEndedErroneously"), listOf(posted.first(), posted.last()))

        posted.clear()
        // With auto-refresh enabled, the uploader refreshes the expired descriptor and retries, so
        // the same call now succeeds.
        get<SessionInfo>().config = SessionInfo.Config(enableFileUploadAutoRefreshHeaders = true)
        assertEquals(true to null, await<Boolean> { get<AssetUploader>().uploadData(data, upload, it) })
        waitUntil { synchronized(posted) { posted.any { it.contains("Ended") } } }
        // the stale attempt and the one after the refresh each post started and 4 progress updates
        assertEquals(listOf(2, 8, 1, "kMDNotificationUploadOperationEndedSuccessfully"), listOf(posted.count { it == "kMDStartedUploadOperation" },
                posted.count { it == "kMDNotificationUploadOperationProgress" }, posted.count { it.contains("Ended") }, posted.last()))
        // The downloaded bytes equal the data, so the retried upload stored the whole content.
        assertArrayEquals(data, await<java.io.InputStream> { get<DownloadFileCommand>().execute(path, it) }.first!!.readBytes())
    }
}
