/*
 * Offers two separate ways to turn faults into user-facing text: a fixed lookup from legacy error
 * code strings to Android string resource IDs, and a rebuild of a Fault whose third constructor
 * argument comes from the MDAxon instance's getLocalizedError for a given locale. The map is built
 * once per helper and only read, so neither method depends on call order.
 */
package com.lorvirix.axon.managers.localization

import androidx.annotation.StringRes
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.R
import com.lorvirix.cortex.model.Fault

/**
 * Helper class to map legacy error codes to strings defined in R.string object
 */
internal class LocalizationHelper(private val axon: MDAxon) {

    /**
     * Keys are matched exactly and case-sensitively. Most start with FAULT_, but two do not, so
     * callers must pass those codes unchanged.
     */
    private val legacyErrorMap = mapOf(
            "FAULT_INCOMPLETE_PARAMS" to R.string.md_legacy_fault_params_are_incomplete,
            "FAULT_OBJECT_INSTANCE" to R.string.md_legacy_fault_cannot_create_instance,
            "FAULT_NOT_LOGGED_IN" to R.string.md_legacy_fault_requires_valid_session,
            "FAULT_NO_PUBLIC_INFO" to R.string.md_legacy_fault_requires_logged_in_or_pub_user,
            "FAULT_EMPTY_RESPONSE" to R.string.md_legacy_fault_response_is_empty,
            "FAULT_EMPTY_OBJECT" to R.string.md_legacy_fault_parsed_object_is_empty,
            "FAULT_PARSE_ERROR" to R.string.md_legacy_fault_cannot_parse_object,
            "FAULT_OBJECT_CREATION_ERROR" to R.string.md_legacy_fault_cannot_create_object,
            "FAULT_NO_STUDY" to R.string.md_legacy_fault_study_not_available,
            "FAULT_INVALID_STATE" to R.string.md_legacy_fault_invalid_user_state,
            "FAULT_UPLOAD_FAILED" to R.string.md_legacy_fault_some_file_uploads_failed,
            "FAULT_DOWNLOAD_FAILED" to R.string.md_legacy_fault_some_file_downloads_failed,
            "FAULT_PUBLIC_USER_REQUIRED" to R.string.md_legacy_fault_public_user_required,
            "FAULT_CONSENT_PDF_GENERATION" to R.string.md_legacy_fault_cannot_create_consent_pdf,
            "FAULT_CONSENT_WITHOUT_REVIEW_ID" to R.string.md_legacy_fault_consent_does_not_have_review_id,
            "FAULT_SEND_RESPONSE_FAIL" to R.string.md_legacy_fault_cannot_process_response_now,
            "FAULT_FILE_SAVE_ERROR" to R.string.md_legacy_fault_file_was_not_saved,
            "kResearchAuthenticationError" to R.string.md_legacy_fault_user_has_not_logged_in_or_selected_study,
            "ILLEGAL_PARAMETERS" to R.string.md_legacy_fault_incorrect_parameters_to_leave_study
    )

    @StringRes
    fun getLegacyErrorStringResourceFor(legacyKey: String): Int? {
        // Returns null for any key not in the map, e.g. "FAULT_UNKNOWN", so callers need their own
        // fallback text.
        return legacyErrorMap[legacyKey]
    }

    /**
     * Checks for error translations
     */
    fun localizeFault(fault: Fault?, locale: String?): Fault? {
        // A null fault stays null. Otherwise a new Fault keeps name, code, path, reason and
        // subfaults, and takes its third argument from getLocalizedError.
        return when (fault) {
            null -> null
            else -> Fault(fault.name, fault.code, axon.getLocalizedError(fault, locale), fault.path, fault.reason, fault.subfaults)
        }
    }
}
