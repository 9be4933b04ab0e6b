package com.lorvirix.axon.flask.ui.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.languageselection.LanguageSelectionFragment
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.toLocale

/** The Profile tab: the preferred language, named in itself, and the button that changes it. */
class ProfileViewModel(private val context: Context, private val preferences: PatientAppPreferences) : ViewModel() {

    val language = MutableLiveData<String>()
    val changeLanguage = MutableLiveData<String>()

    init {
        load()
    }

    private fun load() {
        val locale = preferences.preferredLocale
        language.value = locale?.toLocale()?.let { it.getDisplayName(it) }
        changeLanguage.value = getLocalizedString(context, locale, R.string.profile_change_language)
    }

    /** A language change reloads the texts. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && data?.hasExtra(LanguageSelectionFragment.LOCALE_EXTRA) == true) load()
    }
}
