/*
 * Holds the preferred language's name, written in that language, and the change button's label in
 * the same locale. Both are read from the stored preference by load, once at creation and again
 * when the language screen returns a new locale.
 */
package com.lorvirix.axon.flask.ui.profile

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvirix.axon.flask.R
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
        // A null locale gives a null value, which the fragment's observe skips, so the old text
        // stays on screen; otherwise a code such as "es_ES" becomes a Locale whose display name is
        // asked for in that Locale itself.
        language.value = locale?.toLocale()?.let { it.getDisplayName(it) }
        // A null or empty locale falls back to the device's language for the label.
        changeLanguage.value = getLocalizedString(context, locale, R.string.profile_change_language)
    }

    /** A language change reloads the texts. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (ProfileFragment.isLanguageResult(requestCode, resultCode, data)) load()
    }
}
