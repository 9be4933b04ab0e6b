/*
 * Ends the start-up for a new user with two choices. Join registers the user in the study through
 * UserRepository and opens the main screen. Login moves to the login screen through the navigation
 * graph. The texts are set in code in the preferred locale, not taken from the layout.
 */
package com.lorvirix.axon.flask.ui.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.ui.main.MainActivity
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import kotlinx.android.synthetic.main.fragment_welcome.*
import org.koin.android.ext.android.inject

/**
 * The end of the start-up for a new user: join the study, or sign in with an account.
 */
class WelcomeFragment : Fragment() {

    /**
     * Injected lazily by Koin, so the repository and the preferences are only resolved on first
     * use in a click or in onViewCreated.
     */
    private val userRepository: UserRepository by inject()
    private val preferences: PatientAppPreferences by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_welcome, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The stored locale wins over the device's; a null or empty one falls back to the device's
        // strings.
        listOf(welcomeTitle to R.string.welcome_title, joinButton to R.string.welcome_join, loginButton to R.string.welcome_login)
            .forEach { (view, id) -> view.text = requireContext().getLocalizedString(preferences.preferredLocale, id) }
        joinButton.setOnClickListener {
            // The join is requested before the main screen starts, so MainActivity is launched
            // after this call returns.
            userRepository.joinStudy()
            MainActivity.start(requireActivity())
        }
        // The login screen is a destination of this fragment's navigation graph.
        loginButton.setOnClickListener { findNavController().navigate(R.id.loginFragment) }
    }
}
