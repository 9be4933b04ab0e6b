/*
 * Tests start-up rules below the screens. The error state must show a message with Retry,
 * ConfigEvent picks the next ConfigState from the user repository and backend answers, and
 * VerificationViewModel enables its buttons and passes faults on. The ConfigEvent and view-model
 * tests build their objects from Koin directly, without launching an activity. They therefore fill
 * SessionInfo with the backend's address, organisation code and client key first.
 */
package com.lorvirix.axon.flask

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.GetRequireInviteResponse
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.ui.initialconfiguration.ConfigEvent
import com.lorvirix.axon.flask.ui.initialconfiguration.ConfigState
import com.lorvirix.axon.flask.ui.verification.VerificationViewModel
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.SessionInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.get
import org.robolectric.Shadows.shadowOf

/** The rules the start-up rests on: ConfigEvent with the user repository, the view models. */
class AppRulesTest : AppTestBase() {

    @Test
    fun enteringErrorAlwaysShowsAMessageAndRetry() {
        // Launches the launcher, waits for Retry and returns the message text shown beside it.
        fun errorShown() = launch().get().apply { until { view<View>(R.id.retryButton).isShown } }.view<TextView>(R.id.messageView).text
        // a study that does not say whether it needs an invitation
        backend.store.getValue("c_studies")[0].remove("c_requires_invite")
        // Removing c_requires_invite from the study turns the invite check into a configuration
        // error.
        assertEquals("The app could not be configured.", errorShown())
        // no stored configuration, no picker, and the manifest names no backend
        preferences.storeConfiguration("", "", "")
        // Robolectric's mutable package info lets the test change the manifest metadata after the
        // app has been installed.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData
            .putBoolean("com.lorvirix.axon.flask.USE_ENVIRONMENT_PICKER", false)
        assertEquals("The app could not be configured.", errorShown())
    }

    @Test
    fun configEventFollowsTheUserAndTheBackend() {
        // SessionInfo is pointed at the backend here because ConfigEvent is built without running
        // start-up.
        get<SessionInfo>().apply { baseUrl = backend.baseUrl; orgCode = backend.orgCode; clientKey = backend.clientKey }
        val users = get<UserRepository>()
        val event = ConfigEvent(users, get<MDAxon>(), preferences)
        val error = SingleLiveEvent<String>()
        // a fault of the invitation check enters ERROR with its message posted
        val noStudy = Fault("fault", "FAULT_NO_STUDY", "No study", "/", null, null)
        // The message is posted to the SingleLiveEvent asynchronously, hence the wait for its
        // value.
        assertEquals(ConfigState.ERROR, event.localeAvailable(GetRequireInviteResponse(null, noStudy), null, error))
        until { error.value != null }
        // a link is checked while verifying; else the interrupted step runs again; once verified, the flow closes
        assertEquals(ConfigState.WELCOME_SCREEN, event.invitationTokenReceived(ConfigState.STUDY_DOWNLOAD, ConfigState.WELCOME_SCREEN, TOKEN))
        // In ACCOUNT_VERIFICATION the token is checked and the flow moves to STUDY_DOWNLOAD. The
        // verified flag is set afterwards, hence the wait.
        assertEquals(ConfigState.STUDY_DOWNLOAD, event.invitationTokenReceived(ConfigState.ACCOUNT_VERIFICATION, ConfigState.ACCOUNT_VERIFICATION, TOKEN))
        until { users.wasUserEmailVerified() }
        // With the email verified, the same kind of call now gives CLOSING_APP instead of the
        // second state.
        assertEquals(ConfigState.CLOSING_APP, event.invitationTokenReceived(ConfigState.WELCOME_SCREEN, ConfigState.WELCOME_SCREEN, TOKEN))
    }

    @Test
    fun verificationEnablesItsButtonsAndPassesOnFaults() {
        get<SessionInfo>().apply { baseUrl = backend.baseUrl; orgCode = backend.orgCode; clientKey = backend.clientKey }
        val model = VerificationViewModel(get(), get())
        // An email, even with spaces around it, enables resend but not submit. Submit also needs a
        // PIN, and one digit already enables it here, so PIN length is not checked at this point.
        model.setEmailValue(" dan@example.org ")
        assertEquals(listOf(true, false), listOf(model.resendPinEnableStatus.value, model.submitButtonEnableStatus.value))
        model.setPinValue("1")
        assertEquals(true, model.submitButtonEnableStatus.value)
        // The backend has no invitation for this email, so its fault, with the backend's message,
        // reaches resendPinFault.
        model.resendPin()
        until { model.resendPinFault.value?.message == "No invitation for dan@example.org" }
    }

    companion object {
        const val TOKEN = "invite-c1-cy"
    }
}
