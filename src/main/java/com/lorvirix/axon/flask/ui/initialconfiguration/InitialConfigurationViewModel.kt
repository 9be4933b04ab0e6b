/*
 * Drives the first-run configuration as a state machine: go() sets the shared state LiveData, and
 * each of four mediators runs its step only for the states it lists, so steps run only while the
 * screen observes that mediator. ConfigEvent decides every next state from a step's outcome, so
 * the order of steps lives there. Slow steps show a localized progress message and run in
 * viewModelScope; hand-offs to other screens are raised as single-delivery events, and the flow
 * resumes when the screen calls one of the public methods back. Failures go through fail(), and
 * retryState records which step retry() enters again.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvirix.axon.Axon
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.EnvironmentSelectionActivity
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.ui.initialconfiguration.ConfigState.*
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.managers.assets.AxonAssetDownloader
import com.lorvirix.cortex.api.commands.misc.ContentDownloaderCommand
import com.lorvirix.cortex.model.Fault
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Runs the start-up configuration: [ConfigEvent] picks each next [ConfigState], and the mediators
 * run the step of the current state while the configuration screen observes them. A failed step
 * enters ERROR with a message; retry() runs it again.
 */
class InitialConfigurationViewModel(
    private val context: Context,
    private val preferences: PatientAppPreferences,
    private val userRepository: UserRepository,
    private val axon: MDAxon
) : ViewModel(), KoinComponent {

    private companion object {
        // manifest meta-data (<application>)
        const val USE_ENVIRONMENT_PICKER = "com.lorvirix.axon.flask.USE_ENVIRONMENT_PICKER"
        /**
         * The order BASE_URL, ORG_CODE, CLIENT_KEY must match the destructuring in the manifest
         * step.
         */
        val MANIFEST_CONFIGURATION = listOf("BASE_URL", "ORG_CODE", "CLIENT_KEY").map { "com.lorvirix.axon.flask.$it" }
    }

    private val configEvent = ConfigEvent(userRepository, axon, preferences)
    /**
     * Null when the manifest declares no meta-data, hence the safe calls on it below.
     */
    private val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
    private val useEnvironmentPicker = metaData?.getBoolean(USE_ENVIRONMENT_PICKER) == true
    private val state = MutableLiveData<ConfigState>()
    // the step to run again: the last state entered other than ERROR
    private var retryState = INITIAL_LOAD
    /**
     * The invite link's token, if one arrived; read when the locale step asks whether an
     * invitation is needed.
     */
    private var token: String? = null

    val message = MutableLiveData<String>()
    val error = SingleLiveEvent<String>()
    val closeInitialFlow = SingleLiveEvent<Unit>()
    val launchEnvPicker = SingleLiveEvent<Unit>()
    val launchLanguageSelection = SingleLiveEvent<Unit>()
    val launchVerification = SingleLiveEvent<Unit>()
    val launchWelcome = SingleLiveEvent<Unit>()
    val launchLogin = SingleLiveEvent<Unit>()
    val restartActivity = SingleLiveEvent<Unit>()
    val joinStudy = SingleLiveEvent<Unit>()

    /**
     * The mediator's own value is never set; it exists so that observing it activates the source
     * and runs the step as a side effect.
     */
    private fun step(vararg states: ConfigState, run: (ConfigState) -> Unit): LiveData<ConfigState> =
        MediatorLiveData<ConfigState>().apply { addSource(state) { if (it in states) run(it) } }

    val configStateMediator = step(
        INITIAL_LOAD, LOAD_CONFIG_FROM_MANIFEST, ENV_PICKER, AXON_INITIALIZATION, CHOOSE_PREFERRED_LOCALE,
        MANUALLY_PREFERRED_LOCALE, ACCOUNT_VERIFICATION, WELCOME_SCREEN, CONFIGURATION_DONE_LOGIN,
        CONFIGURATION_DONE_JOIN_STUDY, CLOSING_APP
    ) { configure(it) }
    val studyMediator = step(STUDY_DOWNLOAD_LANGUAGE, STUDY_DOWNLOAD) { downloadStudy(it) }
    val resourcesMediator = step(STUDY_CONFIGURATION) { configureStudy() }
    val assetsMediator = step(PUBLIC_IMAGES_DOWNLOAD) { downloadPublicImages() }

    /**
     * Example: a failed STUDY_DOWNLOAD enters ERROR but leaves retryState at STUDY_DOWNLOAD, so
     * retry() downloads again.
     */
    private fun go(next: ConfigState) {
        if (next != ERROR) retryState = next
        state.value = next
    }

    private fun text(@StringRes id: Int) = getLocalizedString(context, preferences.preferredLocale, id)

    /**
     * Prefers the fault's localized text in the preferred locale, else the generic config_error
     * text; ConfigEvent posts it and returns the state to enter.
     */
    private fun fail(fault: Fault?) =
        go(configEvent.error(error, fault?.let { axon.getLocalizedError(it, preferences.preferredLocale) } ?: text(R.string.config_error)))

    /** Shows the step's progress message and runs [block] on the main thread. */
    private fun work(@StringRes messageId: Int, block: suspend () -> Unit) {
        message.value = text(messageId)
        // Runs on the main dispatcher and is cancelled when the view model is cleared, so a step
        // left unfinished never calls go().
        viewModelScope.launch { block() }
    }

    private fun configure(state: ConfigState) {
        when (state) {
            INITIAL_LOAD -> {
                message.value = text(R.string.config_loading)
                go(if (preferences.hasStoredConfiguration) configEvent.storedConfigurationFound() else configEvent.storedConfigurationMissing(useEnvironmentPicker))
            }
            LOAD_CONFIG_FROM_MANIFEST -> {
                // A missing key reads as an empty string; whether the stored result counts is left
                // to hasStoredConfiguration on the next line.
                val (baseUrl, orgCode, clientKey) = MANIFEST_CONFIGURATION.map { metaData?.getString(it).orEmpty() }
                preferences.storeConfiguration(baseUrl, orgCode, clientKey)
                if (preferences.hasStoredConfiguration) go(configEvent.storedConfigurationFound()) else fail(null)
            }
            AXON_INITIALIZATION -> work(R.string.config_connecting) {
                // The non-null assertions rely on an earlier state having stored a configuration.
                val fault = Axon.start(context, preferences.baseUrl!!, preferences.orgCode!!, preferences.clientKey!!)
                if (fault == null) go(configEvent.axonInitialized()) else fail(fault)
            }
            // the preferred locale counts once the study offers it
            CHOOSE_PREFERRED_LOCALE -> if (preferences.preferredLocale !in get<StudyRepository>().study!!.locales) go(configEvent.localeUndefined()) else work(R.string.config_invitation) {
                val response = userRepository.getRequireInvite()
                // ConfigEvent may post to error itself; fail() is only needed when it returned
                // ERROR without a fault.
                val next = configEvent.localeAvailable(response, token, error)
                // ERROR without a fault posted no message
                if (next == ERROR && response.fault == null) fail(null) else go(next)
            }
            // These states only raise an event; the flow waits until the opened screen calls back.
            ENV_PICKER -> launchEnvPicker.value = Unit
            MANUALLY_PREFERRED_LOCALE -> launchLanguageSelection.value = Unit
            ACCOUNT_VERIFICATION -> launchVerification.value = Unit
            WELCOME_SCREEN -> launchWelcome.value = Unit
            CONFIGURATION_DONE_LOGIN -> launchLogin.value = Unit
            CONFIGURATION_DONE_JOIN_STUDY -> joinStudy.value = Unit
            else -> closeInitialFlow.value = Unit // CLOSING_APP
        }
    }

    private fun downloadStudy(state: ConfigState) = work(R.string.config_study) {
        // Requires Axon.start to have succeeded, since the task manager is null before that.
        val response = axon.taskManager!!.fetchPublicInformation()
        response.data?.let {
            get<StudyRepository>().study = it
            // The state that ran is passed on, so the two download states can lead to different
            // next steps.
            go(configEvent.studyLoaded(state))
        } ?: fail(response.fault)
    }

    /** The org's localization bundle and schemas. */
    private fun configureStudy() = work(R.string.config_resources) {
        val fault = suspendCoroutine<Fault?> { c -> get<ContentDownloaderCommand>().execute { _, fault -> c.resume(fault) } }
        if (fault == null) go(configEvent.studyConfigured()) else fail(fault)
    }

    /** The files of the public tasks' steps; a file that fails is left out. */
    private fun downloadPublicImages() = work(R.string.config_images) {
        // The downloader factory needs Axon started and its output folder created.
        val response = get<AxonAssetDownloader>().download()
        response.fault?.let { return@work fail(it) }
        // Either the login or the join flag can steer ConfigEvent to the login screen, joining or
        // closing.
        go(configEvent.publicImagesDownloaded(false, userRepository.hasBeenLoggedIn(), userRepository.hasJoinedStudy()))
    }

    /** Starts the flow, unless it runs already (the screen is created again). */
    fun onCreate() {
        // A non-null state means the flow already ran for this view model, so a recreated screen
        // does not restart it.
        if (state.value == null) go(configEvent.init())
    }

    fun retry() = go(retryState)

    fun restartFlow() = go(configEvent.init())

    fun setInviteToken(token: String) {
        this.token = token
    }

    fun invitationTokenReceivedFromNewIntent(token: String) {
        this.token = token
        // Both the current and the retry state go to ConfigEvent, so it can decide from where the
        // token interrupts.
        go(configEvent.invitationTokenReceived(state.value, retryState, token))
    }

    fun retrieveAndSaveEnvironmentPickerConfig(data: Intent) {
        // The picker sets all three extras whenever it returns RESULT_OK, which the assertions
        // depend on.
        preferences.storeConfiguration(
            data.getStringExtra(EnvironmentSelectionActivity.EXTRA_BASE_URL)!!,
            data.getStringExtra(EnvironmentSelectionActivity.EXTRA_ORG_CODE)!!,
            data.getStringExtra(EnvironmentSelectionActivity.EXTRA_CLIENT_KEY)!!
        )
        go(configEvent.storedConfigurationReadFromEnvPicker())
    }

    /** The language screen saved [locale] as the preferred locale already. */
    fun processLanguageSelection(locale: String) = go(CHOOSE_PREFERRED_LOCALE)

    fun accountVerified() = go(configEvent.accountVerified())

    fun accountNotVerified() = go(configEvent.accountNotVerified(useEnvironmentPicker))
}
