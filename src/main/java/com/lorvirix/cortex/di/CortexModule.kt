/*
 * Declares, in one Koin module, how each Cortex dependency is built: JSON tools, session and
 * notification objects, asset handling, the HTTP and API stack, schema and bundle managers, and
 * one binding per API command. Each binding gives only a type, an optional string qualifier, a
 * lifetime and the create function that builds it. Koin runs that function when the type is first
 * requested (single) or on every request (factory). Because nothing here is built at declaration
 * time, the order of lines does not set the order of construction, and two bindings of one type
 * are told apart only by their qualifiers.
 */
package com.lorvirix.cortex.di

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.lorvirix.cortex.AssetManager
import com.lorvirix.cortex.ClassContextMapper
import com.lorvirix.cortex.api.ApiClient
import com.lorvirix.cortex.api.AssetUploader
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.HttpClient
import com.lorvirix.cortex.api.LorvirixApi
import com.lorvirix.cortex.api.commands.account.AccountLoginCommand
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
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.bundle.BundleManager
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.model.contextobjects.SchemaManager
import com.lorvirix.cortex.notifications.NotificationsManager
import com.lorvirix.cortex.utils.CortexAssert

import java.io.File

import okhttp3.OkHttpClient

import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The Cortex Koin module. This defines all the dependencies needed for Cortex.
 */
val cortexModule = module {
    // A single is created once per started Koin container, on its first lookup, and that same
    // instance is then returned to every later caller, so any state it holds is shared by all of
    // them.
    single<GsonBuilder> { createGsonBuilder() }
    single<CortexParser> { createCortexParser() }
    single<CortexUtils> { createCortexUtils() }
    // Both Gson bindings share the type Gson, so a caller must pass named("gson") or
    // named("prettyGson") to choose one, and an unqualified get<Gson>() matches neither.
    single<Gson>(named("gson")) { createGson() }
    single<JsonParser> { createJsonParser() }
    // For example, get<Gson>(named("prettyGson")) runs createPrettyGson once, and every later
    // lookup with that qualifier returns the same object.
    single<Gson>(named("prettyGson")) { createPrettyGson() }
    single<SessionInfo> { createSessionInfo() }
    single<NotificationCenter> { createNotificationCenter() }
    single<NotificationsManager> { createNotificationsManager() }
    single<AssetManager> { createAssetManager() }
    // ApiClient is bound by type alone, so exactly one unqualified ApiClient can be resolved from
    // this module.
    single<ApiClient> { createApiClient() }
    single<SchemaManager> { createSchemaManager() }
    single<CortexAssert> { createCortexAssert() }
    single<ClassContextMapper> { createClassContextMapper() }
    // As a factory, this builds a new AssetUploader on every lookup, so callers never share an
    // uploader instance or anything it holds.
    factory<AssetUploader> { createAssetUploader() }
    // This is a factory, so createAppFilesFolder runs again on each lookup and returns a new File
    // rather than a cached one. The binding can only be reached with named("appFilesFolder").
    factory<File>(named("appFilesFolder")) { createAppFilesFolder() }
    // Every API command from here down to UpdateOrgCommand is a factory, so two calls to
    // get<AccountLoginCommand>() return two distinct objects. Because of this, no field set on a
    // command for one request carries over into another.
    factory<AccountActivationCommand> { createAccountActivationCommand() }
    factory<AccountLoginCommand> { createAccountLoginCommand() }
    factory<AccountLogoutCommand> { createAccountLogoutCommand() }
    factory<GetCurrentAccountCommand> { createGetCurrentAccountCommand() }
    factory<RegisterAccountCommand> { createRegisterAccountCommand() }
    factory<RequestPasswordResetCommand> { createRequestPasswordResetCommand() }
    factory<ResendAccountVerificationCommand> { createResendAccountVerificationCommand() }
    factory<ResetPasswordCommand> { createResetPasswordCommand() }
    factory<UpdateAccountCommand> { createUpdateAccountCommand() }
    factory<UpdatePasswordCommand> { createUpdatePasswordCommand() }
    factory<AcceptConnectionCommand> { createAcceptConnectionCommand() }
    factory<CreateConnectionCommand> { createCreateConnectionCommand() }
    factory<GetConnectionCommand> { createGetConnectionCommand() }
    // Commands from the newer packages, such as these thumbnail commands, use the same lifetime as
    // the legacy ones. Each command class is its own binding key, so none of them needs a
    // qualifier.
    factory<GetConnectionCreatorThumbnailCommand> { createGetConnectionCreatorThumbnailCommand() }
    factory<GetConnectionTargetThumbnailCommand> { createGetConnectionTargetThumbnailCommand() }
    factory<ListConnectionsCommand> { createListConnectionsCommand() }
    factory<RejectConnectionCommand> { createRejectConnectionCommand() }
    factory<RemoveConnectionCommand> { createRemoveConnectionCommand() }
    factory<InviteByAccountIdCommand> { createInviteByAccountIdCommand() }
    factory<InviteByEmailCommand> { createInviteByEmailCommand() }
    factory<InviteByTeamIdCommand> { createInviteByTeamIdCommand() }
    factory<DownloadFileCommand> { createDownloadFileCommand() }
    factory<DownloadImageCommand> { createDownloadImageCommand() }
    factory<UploadImageCommand> { createUploadImageCommand() }
    factory<ContentDownloaderCommand> { createContentDownloaderCommand() }
    factory<ClearNotificationsByTypeCommand> { createClearNotificationsByTypeCommand() }
    factory<ClearNotificationsCommand> { createClearNotificationsCommand() }
    factory<ListNotificationsCommand> { createListNotificationsCommand() }
    factory<CreateListObjectCommand> { createCreateListObjectCommand() }
    factory<CreateObjectCommand> { createCreateObjectCommand() }
    factory<DeleteObjectCommand> { createDeleteObjectCommand() }
    factory<GetObjectCommand> { createGetObjectCommand() }
    factory<ListObjectsCommand> { createListObjectsCommand() }
    factory<UpdateObjectCommand> { createUpdateObjectCommand() }
    factory<GetOrgBundleCommand> { createGetOrgBundleCommand() }
    factory<GetOrgCommand> { createGetOrgCommand() }
    // GetOrgPublicInfoCommand comes from the non-legacy org package but sits among the legacy org
    // commands. It does not clash with them, because Koin keys each binding by its class.
    factory<GetOrgPublicInfoCommand> { createGetOrgPublicInfoCommand() }
    factory<GetOrgSchemasCommand> { createGetOrgSchemasCommand() }
    factory<UpdateOrgCommand> { createUpdateOrgCommand() }
    // The OkHttpClient can only be reached with named("okHttpClient3"), so an unqualified
    // get<OkHttpClient>() finds no binding here. As a single, one client and its connection pool
    // are shared by every consumer.
    single<OkHttpClient>(named("okHttpClient3")) { createOkHttpClient3() }
    // HttpClient is registered after the commands, yet commands can still depend on it. Resolution
    // happens when get is called, not when the module is read.
    single<HttpClient> { createHttpClient() }
    single<LorvirixApi> { createLorvirixApi() }
    single<CommandHelper> { createCommandHelper() }
    // Placing BundleManager last has no effect on timing. It is built the first time anything
    // resolves it, and that same instance is kept for the container's lifetime.
    single<BundleManager> { createBundleManager() }
}
