package com.lorvirix.axon.flask.ui.languageselection

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences

/**
 * The languages the study offers and the one tapped; confirming makes it the preferred locale.
 */
class LanguageSelectionViewModel(private val preferences: PatientAppPreferences, private val studies: StudyRepository) : ViewModel() {

    val studyLocales = MutableLiveData<List<String>>()

    /** Posts, on each tap, whether the confirm bar shows. */
    val localeSelected = MutableLiveData<Boolean>()

    val currentLocale: String?
        get() = preferences.preferredLocale

    var selectedLocale: String? = null
        private set

    fun localeSelected(locale: String, showConfirmBar: Boolean) {
        selectedLocale = locale
        localeSelected.value = showConfirmBar
    }

    fun confirmPreferredLocale() {
        preferences.preferredLocale = selectedLocale
    }

    /** The locales of the study the start-up downloaded. */
    fun fetchSupportedLocales() {
        studies.study?.let { studyLocales.value = it.locales }
    }
}
