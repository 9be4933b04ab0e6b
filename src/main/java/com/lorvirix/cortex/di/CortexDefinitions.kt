/*
 * Builds each object that cortex's Koin module binds, with one function per binding. Arguments
 * come from the same scope, by type or by qualifier, so the chain runs from GsonBuilder to the
 * gson instance, its pretty copy and the parser, and from the okHttpClient3 client to the Retrofit
 * API. Nothing here runs until Koin calls a function. A get() whose type or qualifier has no
 * binding throws at that moment.
 */
package com.lorvirix.cortex.di

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.lorvirix.cortex.AssetManager
import com.lorvirix.cortex.api.ApiClient
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.HttpClient
import com.lorvirix.cortex.api.LorvirixApi
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.bundle.BundleManager
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.model.contextobjects.SchemaManager
import com.lorvirix.cortex.notifications.NotificationsManager
import org.koin.core.parameter.emptyParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// The create functions that cortexModule calls. Each resolves its own dependencies from the scope;
// where a Definition or Factory object exists, it is run with empty parameters.

fun Scope.createGsonBuilder() = GsonBuilder()
/**
 * The first get() finds the ClassContextMapper by type. The Gson must be the one bound under the
 * qualifier gson, not the pretty copy.
 */
fun Scope.createCortexParser() = CortexParser(get(), get(named("gson")))
fun Scope.createCortexUtils() = CortexUtils()
/**
 * Builds from the scope's GsonBuilder, so adapters registered on that builder before this runs
 * appear in the Gson. GsonBuilder.create leaves the builder unchanged.
 */
fun Scope.createGson(): Gson = get<GsonBuilder>().create()
fun Scope.createJsonParser() = JsonParser()
/**
 * newBuilder copies every setting of the gson-qualified instance. The copy parses alike and only
 * indents its output, while the original stays compact.
 */
fun Scope.createPrettyGson(): Gson = get<Gson>(named("gson")).newBuilder().setPrettyPrinting().create()
/**
 * Starts with an empty base URL, org code and client key, and with a null org id, bundle version,
 * schemas ETag and config.
 */
fun Scope.createSessionInfo() = SessionInfo()
fun Scope.createNotificationCenter() = NotificationCenter()
fun Scope.createNotificationsManager() = NotificationsManager()
fun Scope.createAssetManager() = AssetManager()
fun Scope.createApiClient() = ApiClient(get())
/**
 * Holds null schemas until ContentDownloaderCommand stores the downloaded ones.
 */
fun Scope.createSchemaManager() = SchemaManager()
/**
 * Each Definition or Factory object gets this scope as its first argument and an empty parameters
 * holder, so a definition that reads injected parameters finds none.
 */
fun Scope.createCortexAssert() = CortexAssertDefinition(this, emptyParametersHolder())
fun Scope.createClassContextMapper() = ClassContextMapperDefinition(this, emptyParametersHolder())
fun Scope.createAssetUploader() = AssetUploaderDefinition(this, emptyParametersHolder())
/**
 * The function name and the object name differ here: the folder comes from FilesDirDefinition.
 */
fun Scope.createAppFilesFolder() = FilesDirDefinition(this, emptyParametersHolder())
fun Scope.createAccountActivationCommand() = AccountActivationCommandDefinition(this, emptyParametersHolder())
fun Scope.createAccountLoginCommand() = AccountLoginCommandDefinition(this, emptyParametersHolder())
fun Scope.createAccountLogoutCommand() = AccountLogoutCommandDefinition(this, emptyParametersHolder())
fun Scope.createGetCurrentAccountCommand() = GetCurrentAccountCommandDefinition(this, emptyParametersHolder())
fun Scope.createRegisterAccountCommand() = RegisterAccountCommandDefinition(this, emptyParametersHolder())
fun Scope.createRequestPasswordResetCommand() = RequestPasswordResetCommandDefinition(this, emptyParametersHolder())
fun Scope.createResendAccountVerificationCommand() = ResendAccountVerificationCommandDefinition(this, emptyParametersHolder())
fun Scope.createResetPasswordCommand() = ResetPasswordCommandDefinition(this, emptyParametersHolder())
fun Scope.createUpdateAccountCommand() = UpdateAccountCommandDefinition(this, emptyParametersHolder())
fun Scope.createUpdatePasswordCommand() = UpdatePasswordCommandDefinition(this, emptyParametersHolder())
fun Scope.createAcceptConnectionCommand() = AcceptConnectionCommandDefinition(this, emptyParametersHolder())
/**
 * From this line through createClearNotificationsByTypeCommand, the objects are Factory ones,
 * called the same way as the Definition objects around them.
 */
fun Scope.createCreateConnectionCommand() = CreateConnectionCommandFactory(this, emptyParametersHolder())
fun Scope.createGetConnectionCommand() = GetConnectionCommandFactory(this, emptyParametersHolder())
fun Scope.createGetConnectionCreatorThumbnailCommand() = GetConnectionCreatorThumbnailCommandFactory(this, emptyParametersHolder())
fun Scope.createGetConnectionTargetThumbnailCommand() = GetConnectionTargetThumbnailCommandFactory(this, emptyParametersHolder())
fun Scope.createListConnectionsCommand() = ListConnectionsCommandFactory(this, emptyParametersHolder())
fun Scope.createRejectConnectionCommand() = RejectConnectionCommandFactory(this, emptyParametersHolder())
fun Scope.createRemoveConnectionCommand() = RemoveConnectionCommandFactory(this, emptyParametersHolder())
fun Scope.createInviteByAccountIdCommand() = InviteByAccountIdCommandFactory(this, emptyParametersHolder())
fun Scope.createInviteByEmailCommand() = InviteByEmailCommandFactory(this, emptyParametersHolder())
fun Scope.createInviteByTeamIdCommand() = InviteByTeamIdCommandFactory(this, emptyParametersHolder())
fun Scope.createDownloadFileCommand() = DownloadFileCommandFactory(this, emptyParametersHolder())
fun Scope.createDownloadImageCommand() = DownloadImageCommandFactory(this, emptyParametersHolder())
fun Scope.createUploadImageCommand() = UploadImageCommandFactory(this, emptyParametersHolder())
fun Scope.createContentDownloaderCommand() = ContentDownloaderCommandFactory(this, emptyParametersHolder())
fun Scope.createClearNotificationsByTypeCommand() = ClearNotificationsByTypeCommandFactory(this, emptyParametersHolder())
fun Scope.createClearNotificationsCommand() = ClearNotificationsCommandDefinition(this, emptyParametersHolder())
fun Scope.createListNotificationsCommand() = ListNotificationsCommandDefinition(this, emptyParametersHolder())
fun Scope.createCreateListObjectCommand() = CreateListObjectCommandDefinition(this, emptyParametersHolder())
fun Scope.createCreateObjectCommand() = CreateObjectCommandDefinition(this, emptyParametersHolder())
fun Scope.createDeleteObjectCommand() = DeleteObjectCommandDefinition(this, emptyParametersHolder())
fun Scope.createGetObjectCommand() = GetObjectCommandDefinition(this, emptyParametersHolder())
fun Scope.createListObjectsCommand() = ListObjectsCommandDefinition(this, emptyParametersHolder())
fun Scope.createUpdateObjectCommand() = UpdateObjectCommandDefinition(this, emptyParametersHolder())
fun Scope.createGetOrgBundleCommand() = GetOrgBundleCommandDefinition(this, emptyParametersHolder())
fun Scope.createGetOrgCommand() = GetOrgCommandDefinition(this, emptyParametersHolder())
fun Scope.createGetOrgPublicInfoCommand() = GetOrgPublicInfoCommandDefinition(this, emptyParametersHolder())
fun Scope.createGetOrgSchemasCommand() = GetOrgSchemasCommandDefinition(this, emptyParametersHolder())
fun Scope.createUpdateOrgCommand() = UpdateOrgCommandDefinition(this, emptyParametersHolder())
/**
 * The object name differs from the function name; createLorvirixApi reads this client under the
 * qualifier okHttpClient3.
 */
fun Scope.createOkHttpClient3() = OkHttpClientDefinition(this, emptyParametersHolder())
/**
 * Takes one dependency, found by the type of HttpClient's constructor parameter. The tests build
 * request URLs through its url function.
 */
fun Scope.createHttpClient() = HttpClient(get())
/**
 * Every call of the API passes its full URL (built per request from the session info), so the
 * base URL given to Retrofit is never used.
 */
fun Scope.createLorvirixApi(): LorvirixApi = Retrofit.Builder()
        .baseUrl("http://localhost/")
        .client(get(named("okHttpClient3")))
        .addConverterFactory(GsonConverterFactory.create(get(named("gson"))))
        .build()
        .create(LorvirixApi::class.java)

/**
 * Resolves four dependencies by the types of CommandHelper's constructor parameters, in their
 * declared order. The commands shown reach the API, URL building, session info, parser and
 * response callbacks through this one helper.
 */
fun Scope.createCommandHelper() = CommandHelper(get(), get(), get(), get())
/**
 * Holds a null bundle until ContentDownloaderCommand stores one.
 */
fun Scope.createBundleManager() = BundleManager()
