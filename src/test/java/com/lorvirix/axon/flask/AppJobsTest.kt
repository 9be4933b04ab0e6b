/*
 * Drives the launcher activity through the app's user jobs under Robolectric. The jobs are
 * start-up routing to Welcome, Sign in or the main screen, Retry after a failed step, the
 * environment picker, the first-run language choice, email and PIN verification, PIN resend, and
 * invite links. Each test builds a fresh InitialConfigurationActivity with launch(). It then polls
 * the main looper through until() or shows(), because the flow moves on asynchronously. Tests that
 * need verification first set c_requires_invite on the stored study. Tests that stop the backend
 * restart it on the same port, so the stored configuration still points at it.
 */
package com.lorvirix.axon.flask

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.lorvirix.axon.flask.environmentpicker.EnvironmentSelectionActivity
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.managers.uploader.SampleUploader
import com.lorvirix.stubs.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** J1-J8: each job from the launcher activity against the backend stand-in. */
class AppJobsTest : AppTestBase() {

    /**
     * Marks the first stored study as needing an invitation, which routes start-up through account
     * verification. Any new Backend has a fresh store and needs this call again.
     */
    private fun requireInvite() = backend.store.getValue("c_studies")[0].addProperty("c_requires_invite", true)

    private fun Activity.type(id: Int, text: String) = view<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = view<View>(id).performClick()

    /** The content of the dialog shown next, which is then closed. */
    private fun dialogText(): String {
        // The dialog is posted by the flow's own work, so this waits until the newest dialog is
        // showing. The cast fails if that dialog is not a MaterialDialog.
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // Dismissing the dialog keeps it from covering the next submit; its content view still
        // holds the text afterwards.
        dialog.dismiss()
        return dialog.contentView!!.text.toString()
    }

    @Test
    fun startUpEndsOnWelcomeOnLoginOrInTheMainScreen() {
        // On the first launch the user has not joined, so Welcome shows, and joining starts the
        // main activity directly.
        launch().get().apply {
            shows("Join the study")
            click(R.id.joinButton)
            assertEquals(MAIN, started())
        }
        // joined: straight to the main screen; once signed in, the Login destination comes first
        launch().get().apply { until { started() == MAIN } }
        // wait runs the suspend login on the main dispatcher while idling the looper; a null
        // result means no fault.
        assertNull(wait { get<UserRepository>().login(BEN, BEN_PASSWORD) })
        launch().get().apply {
            shows("Sign in")
            type(R.id.emailField, BEN)
            type(R.id.passwordField, BEN_PASSWORD)
            click(R.id.signInButton)
            until { started() == MAIN }
        }
        // signed in, the health-data uploader is configured for the account with its bearer token
        val ben = backend.store.getValue("accounts").first { it["email"].asString == BEN }
        assertEquals(ben["c_health_token"].asString, get<SampleUploader>().getAuthTokenOrNull(app, ben["_id"].asString))
    }

    @Test
    fun aFailedStepShowsItsMessageAndRetryRunsItAgain() {
        // The port is kept so the new Backend can start on the same address that the stored
        // configuration names.
        val port = Uri.parse(backend.baseUrl).port
        // With the backend down, the start-up step fails and shows Retry with a message that
        // starts with the connection error.
        backend.stop()
        val activity = launch().get()
        until { activity.view<View>(R.id.retryButton).isShown }
        assertTrue(activity.view<TextView>(R.id.messageView).text.startsWith("Failed to connect"))
        // backend is reassigned so that the @After stop() stops this new instance.
        backend = Backend().start(port)
        // Retry runs the failed step again against the restarted backend, which now reaches
        // Welcome.
        activity.click(R.id.retryButton)
        activity.shows("Join the study")
    }

    @Test
    fun theEnvironmentPickerSavesItsChoiceOrRestartsTheFlow() {
        // With an empty stored configuration, start-up asks the environment picker for one and
        // starts it for a result.
        preferences.storeConfiguration("", "", "")
        val activity = launch().get()
        // Waits until some activity has been started for a result and checks that it is the
        // picker. Peeking first avoids taking an intent off the queue before it exists.
        fun pickerRequest(): Intent {
            until { shadowOf(activity).peekNextStartedActivityForResult() != null }
            return shadowOf(activity).nextStartedActivityForResult.intent.also {
                assertEquals(EnvironmentSelectionActivity::class.java.name, it.component!!.className)
            }
        }
        // A cancelled picker result makes the flow start the picker again, and the second
        // pickerRequest() call waits for that.
        shadowOf(activity).receiveResult(pickerRequest(), Activity.RESULT_CANCELED, null)
        val request = pickerRequest()
        // Runs the picker with the request intent and fills its three fields with the backend's
        // values.
        val picker = Robolectric.buildActivity(EnvironmentSelectionActivity::class.java, request).setup().get().apply {
            type(R.id.baseUrlField, backend.baseUrl)
            type(R.id.orgCodeField, backend.orgCode)
            type(R.id.clientKeyField, backend.clientKey)
            click(R.id.okButton)
        }
        // Handing the picker's result back lets start-up go on, and the chosen base URL ends up in
        // preferences.
        shadowOf(activity).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        activity.shows("Join the study")
        assertEquals(backend.baseUrl, preferences.baseUrl)
    }

    @Test
    fun firstRunAsksTheLanguageAndUsesIt() {
        // With no preferred locale, start-up shows the language list first, and confirm stays
        // disabled until a row is picked.
        preferences.preferredLocale = null
        val activity = launch().get()
        activity.shows("Español (España)")
        val confirm = activity.view<TextView>(R.id.confirmAction)
        assertFalse(confirm.isEnabled)
        // Position 1 is the Spanish row, as the stored locale es_ES after confirming shows.
        activity.view<RecyclerView>(R.id.languagesRecyclerView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        assertEquals("es_ES", preferences.preferredLocale)
        // Once the locale is stored, the following screens show Spanish texts.
        activity.shows("Unirse al estudio")
        activity.click(R.id.loginButton)
        activity.shows("Iniciar sesión")
    }

    @Test
    fun verificationChecksTheEmailAndThePin() {
        requireInvite()
        val activity = launch().get()
        // Types an email and PIN, taps next and returns the dialog's text. A failing submit leaves
        // the screen open for the next try.
        fun submit(email: String, pin: String): String {
            activity.type(R.id.email_field, email)
            activity.type(R.id.pin_field, pin)
            activity.click(R.id.next)
            return dialogText()
        }
        activity.shows("I didn't get a PIN")
        // Errors come in the order that these submits reveal: email format, then a PIN of 6
        // digits, then the backend. The backend gives the same message for an unknown email as for
        // a wrong PIN.
        assertEquals("Please enter a valid email address.", submit("cy@", CY_PIN))
        assertEquals("The PIN must have 6 digits.", submit(CY, "1357"))
        assertEquals("The email and PIN could not be verified.", submit("nobody@example.org", CY_PIN))
        assertEquals("The email and PIN could not be verified.", submit(CY, "135791"))
        // The email field still holds CY from the last submit, so only the PIN changes, and the
        // correct pair goes on to Welcome.
        activity.type(R.id.pin_field, CY_PIN)
        activity.click(R.id.next)
        activity.shows("Join the study")
    }

    @Test
    fun resendSendsANewPinAndReturnsToPinEntry() {
        requireInvite()
        val activity = launch().get()
        activity.shows("I didn't get a PIN")
        // The email is typed before resending because the new PIN goes to that address, as the
        // outbox entry shows.
        activity.type(R.id.email_field, CY)
        activity.click(R.id.show_resend_pin)
        activity.click(R.id.resend_pin)
        assertEquals("A new PIN has been sent to your email.", dialogText())
        // After the resend, the screen is back at PIN entry and the resend control is hidden.
        assertTrue(activity.view<View>(R.id.pin).isShown)
        assertFalse(activity.view<View>(R.id.resend_pin).isShown)
        assertEquals(listOf(CY, "invitation-pin"), backend.outbox.last().let { listOf(it["to"].asString, it["kind"].asString) })
    }

    @Test
    fun anInviteLinkLetsTheUserInAtLaunchOrWhileRunning() {
        requireInvite()
        // Launched with the invite link, the flow skips PIN entry and lands on Welcome.
        launch(LINK).get().shows("Join the study")
        // while the start-up screen itself shows (Retry, the backend being down)
        val port = Uri.parse(backend.baseUrl).port
        backend.stop()
        val starting = launch()
        // Waits until Retry shows, so the link arrives while start-up is stuck on a failed step.
        until { starting.get().view<View>(R.id.retryButton).isShown }
        backend = Backend().start(port)
        requireInvite()
        // newIntent delivers the link to the activity that is already running.
        starting.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(LINK)))
        starting.get().shows("Join the study")
        // while verifying
        val controller = launch()
        controller.get().shows("I didn't get a PIN")
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(LINK)))
        controller.get().shows("Join the study")
        until { get<UserRepository>().wasUserEmailVerified() }
    }

    companion object {
        /**
         * Compared with started(), which gives the class name relative to the app package.
         */
        const val MAIN = ".ui.main.MainActivity"
        const val BEN = "ben@example.org"
        const val BEN_PASSWORD = "ben-secret-2"
        const val CY = "cy@example.org"
        const val CY_PIN = "135790"
        const val LINK = "axonflask://invite?c_invite_token=invite-c1-cy"
    }
}
