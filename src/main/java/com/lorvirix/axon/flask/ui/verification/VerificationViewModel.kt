/*
 * Checks an invitation for the downloaded study from an email and a PIN, or asks the backend to
 * send a new PIN. The screen pushes its input through setEmailValue and setPinValue, which also
 * keep the two buttons enabled or disabled. Local checks run first and raise emailError or
 * pinError without a network call; only when they pass does a UserRepository call run, and its
 * outcome arrives as a fault or a success event.
 */
package com.lorvirix.axon.flask.ui.verification

import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.cortex.model.Fault
import kotlinx.coroutines.launch

/**
 * The invitation check: an email and the invitation's 6-digit PIN, verified by the backend for the
 * study; or a new PIN sent to the email.
 */
class VerificationViewModel(private val userRepository: UserRepository, studies: StudyRepository) : ViewModel() {

    /** The study of the invitation, the one the start-up downloaded. */
    val study = MutableLiveData(studies.study)
    val emailError = SingleLiveEvent<Unit>()
    val pinError = SingleLiveEvent<Unit>()
    val pinVerificationFault = SingleLiveEvent<Fault>()
    val pinVerificationSuccess = SingleLiveEvent<Boolean>()
    val resendPinFault = SingleLiveEvent<Fault>()
    val resendPinSuccess = SingleLiveEvent<Unit>()
    val resendPinEnableStatus = MutableLiveData(false)
    val submitButtonEnableStatus = MutableLiveData(false)

    private var email = ""
    private var pin = ""
    private fun studyId() = study.value?.id?.stringRepresentation()

    fun setEmailValue(value: String) {
        // The email is trimmed, so whitespace alone counts as empty and keeps both buttons off.
        email = value.trim()
        updateButtons()
    }

    fun setPinValue(value: String) {
        pin = value
        updateButtons()
    }

    private fun updateButtons() {
        resendPinEnableStatus.value = email.isNotEmpty()
        submitButtonEnableStatus.value = email.isNotEmpty() && pin.isNotEmpty()
    }

    /**
     * Raises emailError as a side effect whenever the format check fails, so both actions report a
     * bad email the same way.
     */
    private fun isEmailValid() = Patterns.EMAIL_ADDRESS.matcher(email).matches().also { if (!it) emailError.value = Unit }

    fun verifyInvitationPin() {
        if (!isEmailValid()) return
        // Exactly six digits pass; "12345" or "12a456" raise pinError and no request is sent.
        if (!pin.matches(Regex("\\d{6}"))) return pinError.setValue(Unit)
        viewModelScope.launch {
            // studyId() is null when no study was downloaded, and the call is made with that null.
            val (verified, fault) = userRepository.verifyPin(studyId(), email, pin)
            // A fault takes precedence; without one, a null verified counts as false.
            if (fault != null) pinVerificationFault.value = fault else pinVerificationSuccess.value = verified == true
        }
    }

    fun resendPin() {
        if (!isEmailValid()) return
        viewModelScope.launch {
            val (_, fault) = userRepository.resendPin(studyId(), email)
            // Success carries no value; only the event itself tells the screen that the PIN was
            // sent.
            if (fault != null) resendPinFault.value = fault else resendPinSuccess.value = Unit
        }
    }
}
