/*
 * Runs the first-launch configuration screen by reacting to live data from a view model shared
 * with the host activity. onCreate subscribes to the view model's message, error and navigation
 * streams, then starts the flow with viewModel.onCreate(). Each emission either updates the
 * loading and retry UI or moves to another fragment or activity. The retry button and the
 * environment picker's result feed back into the view model, which decides the next step. The
 * retry button's text is localized from the preferred locale held in PatientAppPreferences.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.EnvironmentSelectionActivity
import com.lorvirix.axon.flask.ui.main.MainActivity
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import kotlinx.android.synthetic.main.fragment_initial_configuration.view.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class InitialConfigurationFragment : Fragment() {

    /**
     * Scoped to the host activity, so other fragments of the same activity get this same instance
     * and its state.
     */
    private val viewModel by sharedViewModel<InitialConfigurationViewModel>()
    private val preferences: PatientAppPreferences by inject()

    private companion object {
        // Request code that onActivityResult matches to recognize results from
        // EnvironmentSelectionActivity.
        const val ENVIRONMENT_PICKER = 1001
    }

    /**
     * Shows the view model's progress text together with the loading indicator.
     */
    private fun loadWithMessage(message: String) {
        requireView().messageView.text = message
        showLoading()
    }

    private fun showRetry() {
        requireView().retryButton.visibility = View.VISIBLE
    }

    private fun hideRetry() {
        requireView().retryButton.visibility = View.GONE
    }

    /**
     * Error path: the message text is replaced with the error and the retry button is revealed;
     * the loading view is not hidden here.
     */
    private fun showRetryWithMessage(message: String) {
        requireView().messageView.text = message
        showRetry()
    }

    private fun showLoading() {
        requireView().loadingView.show()
    }

    private fun updateStringsFromLocale() {
        // If the fragment has no context, the button text is set to null.
        requireView().retryButton.text = context?.let {
            getLocalizedString(it, preferences.preferredLocale, R.string.retry_button_text)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_initial_configuration, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        updateStringsFromLocale()
        // Retry swaps the button for the loading indicator before asking the view model to run
        // again, so the next message or error emission redraws the screen.
        requireView().retryButton.setOnClickListener {
            hideRetry()
            showLoading()
            viewModel.retry()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every observer is registered before viewModel.onCreate() below, so emissions from the
        // start of the flow reach a subscriber.
        observe(viewModel.closeInitialFlow) {
            requireActivity().finish()
        }
        observe(viewModel.message) {
            loadWithMessage(it)
        }
        observe(viewModel.error) {
            showRetryWithMessage(it)
        }
        // empty observers keep the mediators active
        observe(viewModel.studyMediator) {}
        observe(viewModel.resourcesMediator) {}
        observe(viewModel.assetsMediator) {}
        observe(viewModel.configStateMediator) {}
        observe(viewModel.launchEnvPicker) {
            startActivityForResult(Intent(activity, EnvironmentSelectionActivity::class.java), ENVIRONMENT_PICKER)
        }
        observe(viewModel.launchLanguageSelection) {
            findNavController().navigate(R.id.action_initialConfigurationFragment_to_languageSelectionFragment)
        }
        observe(viewModel.launchVerification) {
            findNavController().navigate(R.id.action_initialConfigurationFragment_to_verificationFragment)
        }
        observe(viewModel.launchWelcome) {
            findNavController().navigate(R.id.action_initialConfigurationFragment_to_welcomeFragment)
        }
        observe(viewModel.launchLogin) {
            findNavController().navigate(R.id.action_initialConfigurationFragment_to_loginFragment)
        }
        observe(viewModel.restartActivity) {
            // Relaunches the current activity's component as the root of a fresh task.
            startActivity(Intent.makeRestartActivityTask(requireActivity().intent.component))
        }
        observe(viewModel.joinStudy) {
            // The new-task and clear-task flags drop the existing back stack, so MainActivity
            // becomes the root of its task; this activity is then finished as well.
            startActivity(Intent(activity, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            })
            activity?.finish()
        }

        viewModel.onCreate()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ENVIRONMENT_PICKER) {
            when {
                // An OK result with data hands the chosen configuration to the view model. Result
                // code 2 triggers a back press. Any other outcome, including cancel or a missing
                // intent, restarts the flow.
                resultCode == Activity.RESULT_OK && data != null -> viewModel.retrieveAndSaveEnvironmentPickerConfig(data)
                resultCode == 2 -> requireActivity().onBackPressed()
                else -> viewModel.restartFlow()
            }
        }
    }
}
