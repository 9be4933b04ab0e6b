/*
 * Shows a sign-in form whose labels use the preferred locale, signs in through UserRepository
 * inside the fragment's lifecycle scope, and on success replaces the task with the main screen,
 * otherwise showing the fault's message.
 */
package com.lorvirix.axon.flask.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.ui.main.MainActivity
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import kotlinx.android.synthetic.main.fragment_login.*
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * Sign-in with email and password; then the main screen, else the fault's message.
 */
class LoginFragment : Fragment() {

    private val userRepository: UserRepository by inject()
    private val preferences: PatientAppPreferences by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Local helper so each label reads the preferred locale, not the device's.
        fun text(id: Int) = requireContext().getLocalizedString(preferences.preferredLocale, id)
        emailField.hint = text(R.string.login_email)
        passwordField.hint = text(R.string.login_password)
        signInButton.text = text(R.string.login_sign_in)
        signInButton.setOnClickListener {
            // The coroutine is cancelled if the fragment is destroyed during sign-in.
            lifecycleScope.launch {
                // Only the email is trimmed; the password is passed exactly as typed.
                val fault = userRepository.login(emailField.text.toString().trim(), passwordField.text.toString())
                // MainActivity.start clears the task, so Back does not return here.
                if (fault == null) MainActivity.start(requireActivity()) else loginError.text = fault.message
            }
        }
    }
}
