package com.lorvirix.axon.flask.repositories

import android.content.Context
import com.google.gson.JsonObject
import com.lorvirix.axon.managers.uploader.SampleUploader
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.account.AccountLoginCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.Fault
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * What the app knows of its user, kept in a SharedPreferences file: the invitation (email and PIN,
 * or the invite link's token) checked by the backend, the login, and the joining of the study.
 */
class UserRepository(
    private val context: Context,
    private val helper: CommandHelper,
    private val loginCommand: AccountLoginCommand
) : KoinComponent {

    private companion object {
        const val FILE_NAME = "user_repository"
        const val PUBLIC_USER_ID = "public_user_id"
        const val INVITATION_TOKEN = "invitation_token"
        const val EMAIL_VERIFIED = "email_verified"
        const val LOGGED_IN = "logged_in"
    }

    private val preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /** The id under which the user joined the study without an account; null until joined. */
    val publicUserId: String?
        get() = preferences.getString(PUBLIC_USER_ID, null)

    fun hasJoinedStudy() = !publicUserId.isNullOrEmpty()

    fun hasBeenLoggedIn() = preferences.getBoolean(LOGGED_IN, false)

    fun wasUserEmailVerified() = preferences.getBoolean(EMAIL_VERIFIED, false)

    fun setInvitationToken(token: String) = preferences.edit().putString(INVITATION_TOKEN, token).apply()

    fun joinStudy() = preferences.edit().putString(PUBLIC_USER_ID, UUID.randomUUID().toString()).apply()

    /**
     * Signs in through Cortex and configures the health-data uploader for the account (its bearer
     * token is the account's `c_health_token`, when it has one); null on success, else the fault.
     */
    suspend fun login(email: String, password: String): Fault? = suspendCoroutine { c ->
        loginCommand.execute(email, password) { account, fault ->
            if (account != null) {
                preferences.edit().putBoolean(LOGGED_IN, true).apply()
                account.stringValueWithPropertyName("c_health_token")?.let { token ->
                    get<SampleUploader>().configureSampleUploader(context, account, token, helper.sessionInfo.clientKey, helper.url("").trimEnd('/'))
                }
            }
            c.resume(fault)
        }
    }

    /** Whether the downloaded study asks for an invitation (`c_requires_invite`). */
    fun getRequireInvite() = GetRequireInviteResponse(get<StudyRepository>().study?.requiresInvite, null)

    /** Whether the backend knows this email and PIN for the study's invitation. */
    suspend fun verifyPin(studyId: String?, email: String, pin: String) =
        call("invitations/verify", helper.body("c_study" to studyId, "email" to email, "pin" to pin)).also { verified(it.first) }

    /** Has the backend send a new PIN to the email of the study's invitation. */
    suspend fun resendPin(studyId: String?, email: String) =
        call("invitations/resend", helper.body("c_study" to studyId, "email" to email))

    /** Checks the invite link's token in the background; a known token verifies the email. */
    fun verifyToken(token: String?) = post("invitations/verify", helper.body("token" to token)) { verified, _ -> verified(verified) }

    private fun verified(verified: Boolean?) {
        if (verified == true) preferences.edit().putBoolean(EMAIL_VERIFIED, true).apply()
    }

    private suspend fun call(path: String, body: JsonObject) = suspendCoroutine<Pair<Boolean?, Fault?>> { c ->
        post(path, body) { result, fault -> c.resume(result to fault) }
    }

    private fun post(path: String, body: JsonObject, callback: ObjectFaultCallback<Boolean>) =
        helper.api.post(helper.url(path), body).enqueue(helper.callback(callback) { json: JsonObject -> json["data"].asBoolean })
}
