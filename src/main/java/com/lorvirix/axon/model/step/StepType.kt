/*
 * Lists the step kinds with the c_type strings that name them, and looks a kind up from such a
 * string.
 */
package com.lorvirix.axon.model.step

/**
 * The kinds of step, by their `c_type` value.
 */
enum class StepType(val value: String) {
    Instruction("instruction"),
    ImageChoice("image_choice"),
    ImageCapture("image_capture"),
    ConsentSection("consent_section"),
    ConsentReview("consent_review"),
    BarcodeScanner("barcode_scanner"),
    WebView("web_view"),
    Form("form"),
    Numeric("numeric"),
    TimeOfDay("time_of_day"),
    Date("date"),
    DateTime("datetime"),
    HealthPermissions("health_permissions");

    /**
     * The lookup needs an exact, case-sensitive match, so "DateTime" or "date_time" yields null
     * rather than DateTime, and callers must handle null.
     */
    companion object {
        /** Null for an unknown value. */
        @JvmStatic
        fun getStepTypeFromString(value: String?) = values().firstOrNull { it.value == value }
    }
}
