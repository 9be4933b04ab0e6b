package com.lorvirix.axon.flask.ui.languageselection

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import kotlinx.coroutines.launch

/**
 * The languages the study offers and the one tapped; confirming makes it the preferred locale.
 */
class LanguageSelectionViewModel(private val preferences: PatientAppPreferences, private val axon: MDAxon) : ViewModel() {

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

    fun fetchSupportedLocales() {
        viewModelScope.launch {
            axon.taskManager?.fetchPublicInformation()?.data?.let { studyLocales.value = it.locales }
        }
    }
}
