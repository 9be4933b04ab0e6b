/*
 * Runs an account-verification screen where the user types an email and PIN, or switches to a mode
 * that asks for the PIN to be resent. Each text change is pushed into VerificationViewModel,
 * button clicks start verification or a resend, and the view model's observable results come back
 * through observers that show dialogs, toggle views or set button enablement. A confirmed match
 * tells the activity-shared InitialConfigurationViewModel that the account is verified and pops
 * the back stack, while a system back press reports it as not verified. Listeners and observers
 * are attached in onViewCreated because they look up views through requireView.
 */
package com.lorvirix.axon.flask.ui.verification

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.os.Bundle
import androidx.activity.addCallback
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationViewModel
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.afterTextChanged
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.cortex.model.Fault
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class VerificationFragment : Fragment(), View.OnClickListener {
    /**
     * Scoped to this fragment, while the next view model is shared with the activity, so the
     * verified or not-verified result outlives this fragment being popped.
     */
    private val viewModel: VerificationViewModel by viewModel()
    private val initialConfigurationViewModel: InitialConfigurationViewModel by sharedViewModel()
    private val preferences: PatientAppPreferences by inject()

    /**
     * Must run only once the view exists, since several callbacks call requireView.
     */
    private fun addObservers() {
        observe(viewModel.study) { }
        observe(viewModel.emailError) { onEmailError() }
        observe(viewModel.pinError) { onPinError() }
        observe(viewModel.pinVerificationFault, ::onFault)
        observe(viewModel.pinVerificationSuccess, ::onPinVerificationSuccess)
        observe(viewModel.resendPinFault, ::onFault)
        observe(viewModel.resendPinSuccess) { onResendPinSuccess() }
        // Button enablement is decided by the view model and only mirrored here; a false value
        // disables the button.
        observe(viewModel.resendPinEnableStatus) { requireView().findViewById<Button>(R.id.resend_pin).isEnabled = it }
        observe(viewModel.submitButtonEnableStatus) { requireView().findViewById<Button>(R.id.next).isEnabled = it }
    }

    private fun onEmailError() {
        showErrorModal(
                requireContext().getLocalizedString(
                        preferences.preferredLocale,
                        R.string.fragment_verification_invalid_email
                )
        )
    }

    /**
     * Shared by verification and resend faults; the fault's message is shown as the dialog text
     * without changes.
     */
    private fun onFault(fault: Fault) {
        showErrorModal(fault.message)
    }

    private fun onPinError() {
        showErrorModal(
                requireContext().getLocalizedString(
                        preferences.preferredLocale,
                        R.string.fragment_verification_pin_length_error
                )
        )
    }

    /**
     * False means the check finished without a match, which is a separate path from a Fault; only
     * true reports the account as verified and leaves the screen.
     */
    private fun onPinVerificationSuccess(success: Boolean) {
        if (success) {
            initialConfigurationViewModel.accountVerified()
            findNavController().popBackStack()
        } else {
            showErrorModal(
                    requireContext().getLocalizedString(
                            preferences.preferredLocale,
                            R.string.fragment_verification_email_pin_not_verified
                    )
            )
        }
    }

    /**
     * After a resend, the screen returns to PIN-entry mode so the user can type the new PIN.
     */
    private fun onResendPinSuccess() {
        showSuccessModal()
        showValidatePin()
    }

    private fun setOnClickListeners() {
        requireView().findViewById<Button>(R.id.next).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.show_resend_pin).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.resend_pin).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.back).setOnClickListener(this)
    }

    /**
     * Title and body use the preferred locale, but the acknowledge text comes from getString;
     * autoDismiss closes the dialog when that button is tapped.
     */
    private fun showErrorModal(error: String) {
        MaterialDialog.Builder(requireContext())
                .title(requireContext().getLocalizedString(preferences.preferredLocale, R.string.activity_verification_pin_fail_title))
                .content(error)
                .theme(Theme.LIGHT)
                .positiveText(getString(R.string.activity_verification_pin_fail_ack))
                .autoDismiss(true)
                .show()
    }

    /**
     * Mirror of showValidatePin: both set the same six views to opposite states, so a view changed
     * in one must also be changed in the other. INVISIBLE keeps the view's layout space, while
     * GONE collapses it.
     */
    private fun showResendPin() {
        requireView().findViewById<TextInputLayout>(R.id.pin).visibility = View.GONE
        requireView().findViewById<Button>(R.id.next).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.confirm_identity).visibility = View.INVISIBLE
        requireView().findViewById<Button>(R.id.back).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.enter_your_pin).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.resend_pin).visibility = View.VISIBLE
    }

    private fun showSuccessModal() {
        MaterialDialog.Builder(requireContext())
                .title(requireActivity().getLocalizedString(preferences.preferredLocale, R.string.activity_verification_pin_success_title))
                .content(requireContext().getLocalizedString(preferences.preferredLocale, R.string.activity_verification_pin_success_text))
                .theme(Theme.LIGHT)
                .positiveText(requireContext().getLocalizedString(preferences.preferredLocale, R.string.activity_verification_pin_success_ack))
                .autoDismiss(true)
                .show()
    }

    private fun showValidatePin() {
        requireView().findViewById<Button>(R.id.next).visibility = View.VISIBLE
        requireView().findViewById<TextInputLayout>(R.id.pin).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.confirm_identity).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.back).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.enter_your_pin).visibility = View.INVISIBLE
        requireView().findViewById<Button>(R.id.resend_pin).visibility = View.GONE
    }

    /**
     * A null view matches no branch, so the click does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            com.lorvirix.astrazeneca.R.id.next -> viewModel.verifyInvitationPin()
            com.lorvirix.astrazeneca.R.id.show_resend_pin -> showResendPin()
            com.lorvirix.astrazeneca.R.id.resend_pin -> viewModel.resendPin()
            com.lorvirix.astrazeneca.R.id.back -> showValidatePin()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The callback is bound to this fragment's lifecycle and replaces the default back
        // behaviour: it records the account as not verified before popping.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            initialConfigurationViewModel.accountNotVerified()
            findNavController().popBackStack()
        }
        // The layout is inflated through a theme-wrapped context so its fields take the white
        // edit-text style; it is not attached to a parent because the fragment manager adds the
        // returned view.
        return inflater.cloneInContext(ContextThemeWrapper(requireActivity(), R.style.Theme_Whitelabel_WhiteEditText)).inflate(R.layout.fragment_verification, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are attached before observers, so the buttons exist and are wired before any
        // enable state arrives.
        setOnClickListeners()
        addObservers()

        // Every edit is forwarded, so the view model always holds the current text that
        // verifyInvitationPin and resendPin read.
        requireView().findViewById<TextInputEditText>(R.id.email_field).afterTextChanged {
            viewModel.setEmailValue(it)
        }

        requireView().findViewById<TextInputEditText>(R.id.pin_field).afterTextChanged {
            // Partial PINs are forwarded too; the keyboard is hidden only when the length is
            // exactly 6, not on shorter or longer input.
            viewModel.setPinValue(it)
            // Hide the keyboard once the full PIN has been entered
            if (it.length == 6) {
                (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.pin_field).windowToken, 0)
            }
        }
    }
}
