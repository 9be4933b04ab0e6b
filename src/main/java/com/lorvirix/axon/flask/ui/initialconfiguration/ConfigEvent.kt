/*
 * Maps the outcome of each configuration step to the next ConfigState, so a caller moves through
 * the flow by calling the method that matches what just happened. Most transitions are pure. A few
 * store or verify the invitation token through the user repository, or post a message to the
 * SingleLiveEvent before returning ERROR.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration

import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.GetRequireInviteResponse
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences

class ConfigEvent(
    val userRepository: UserRepository,
    val axon: MDAxon,
    val preferences: PatientAppPreferences
) {

    fun init() = ConfigState.INITIAL_LOAD

    fun accountNotVerified(useEnvironmentPicker: Boolean): ConfigState =
        if (useEnvironmentPicker) {
            ConfigState.ENV_PICKER
        } else {
            ConfigState.CLOSING_APP
        }

    fun accountVerified(): ConfigState = ConfigState.STUDY_DOWNLOAD

    fun axonInitialized(): ConfigState = ConfigState.STUDY_DOWNLOAD_LANGUAGE

    fun error(error: SingleLiveEvent<String>, message: String?): ConfigState {
        error.postValue(message)
        return ConfigState.ERROR
    }

    /**
     * Once the email is verified, the token is ignored and the app closes. A token is verified
     * only while the flow waits at ACCOUNT_VERIFICATION; otherwise the caller's retryState comes
     * back unchanged.
     */
    fun invitationTokenReceived(
        configState: ConfigState?,
        retryState: ConfigState,
        token: String?
    ): ConfigState =
        if (userRepository.wasUserEmailVerified()) {
            ConfigState.CLOSING_APP
        } else {
            if (configState == ConfigState.ACCOUNT_VERIFICATION) {
                userRepository.verifyToken(token)
                ConfigState.STUDY_DOWNLOAD
            } else {
                retryState
            }
        }

    fun joinStudy() = ConfigState.CONFIGURATION_DONE_JOIN_STUDY

    fun localeAvailable(
        requireInviteResponse: GetRequireInviteResponse,
        token: String?,
        error: SingleLiveEvent<String>
    ): ConfigState {
        // Any received token is stored before the checks, so a null token leaves the stored value
        // untouched.
        token?.run(userRepository::setInvitationToken)
        // Only a user who has never logged in and has no public user id needs the invite check.
        // Everyone else goes straight to study download.
        return if (userRepository.run { !hasBeenLoggedIn() && publicUserId.isNullOrEmpty() }) {
            requireInviteResponse.run {
                // Example: requireInvite true with a null token gives ACCOUNT_VERIFICATION, while
                // true with a token, or false, gives STUDY_DOWNLOAD. A null requireInvite falls
                // through to the fault, which is localized and posted. With no fault either, ERROR
                // is returned without posting a message.
                this.requireInvite?.run {
                    if (this && token == null) {
                        ConfigState.ACCOUNT_VERIFICATION
                    } else {
                        ConfigState.STUDY_DOWNLOAD
                    }
                } ?: this.fault?.run {
                    error.postValue(axon.getLocalizedError(this, preferences.preferredLocale))
                    ConfigState.ERROR
                } ?: ConfigState.ERROR
            }
        } else {
            ConfigState.STUDY_DOWNLOAD
        }
    }

    fun localeUndefined() = ConfigState.MANUALLY_PREFERRED_LOCALE

    fun login() = ConfigState.CONFIGURATION_DONE_LOGIN

    fun publicImagesDownloaded(
        hasBeenIntroduced: Boolean,
        hasBeenLoggedIn: Boolean,
        hasJoinedStudy: Boolean
    ) = when {
        // Login takes precedence over joining a study, and hasBeenIntroduced is not consulted.
        hasBeenLoggedIn -> {
            login()
        }
        hasJoinedStudy -> {
            joinStudy()
        }
        else -> {
            ConfigState.WELCOME_SCREEN
        }
    }

    fun storedConfigurationFound() = ConfigState.AXON_INITIALIZATION

    fun storedConfigurationMissing(useEnvironmentPicker: Boolean): ConfigState =
        if (useEnvironmentPicker) {
            ConfigState.ENV_PICKER
        } else {
            ConfigState.LOAD_CONFIG_FROM_MANIFEST
        }

    fun storedConfigurationReadFromEnvPicker() = ConfigState.AXON_INITIALIZATION

    fun studyConfigured() = ConfigState.PUBLIC_IMAGES_DOWNLOAD

    /**
     * Which download finished decides the next step. Any other state, including null, restarts at
     * INITIAL_LOAD.
     */
    fun studyLoaded(state: ConfigState?): ConfigState = when (state) {
        ConfigState.STUDY_DOWNLOAD_LANGUAGE -> {
            ConfigState.CHOOSE_PREFERRED_LOCALE
        }
        ConfigState.STUDY_DOWNLOAD -> {
            ConfigState.STUDY_CONFIGURATION
        }
        else -> {
            ConfigState.INITIAL_LOAD
        }
    }

}
