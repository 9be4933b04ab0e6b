/*
 * Loads the c_resources objects of the current study in the preferred locale into a LiveData, but
 * only for a user who has been logged in. load runs at creation and again after the profile's
 * language result, so the list follows a language change.
 */
package com.lorvirix.axon.flask.ui.resources

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.JsonObject
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.ui.profile.ProfileFragment
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.cortex.api.commands.objects.ListObjectsCommand
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

/**
 * The Resources tab: the study's resources (`c_resources`: `c_title`, `c_content`) in the preferred
 * locale; only a signed-in user has them.
 */
class ResourcesViewModel(
    private val preferences: PatientAppPreferences,
    private val studies: StudyRepository,
    private val users: UserRepository,
    private val listObjects: ListObjectsCommand
) : ViewModel() {

    val resources = MutableLiveData<List<ObjectInstance>>()

    init {
        load()
    }

    private fun load() {
        // Without a login the LiveData is never set, so the Resources tab stays empty.
        if (!users.hasBeenLoggedIn()) return
        val where = JsonObject().apply {
            // With no study downloaded, Gson stores c_study as JSON null in the filter.
            addProperty("c_study", studies.study?.id?.stringRepresentation())
            addProperty("c_locale", preferences.preferredLocale)
        }
        // postValue works from whatever thread the callback uses; a null list, as on a fault,
        // keeps the previous list.
        listObjects.execute("c_resources", where) { list, _ -> list?.let(resources::postValue) }
    }

    /** A language change reloads the resources. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Uses the profile's request check, so the same language result reloads both this list and
        // the profile texts.
        if (ProfileFragment.isLanguageResult(requestCode, resultCode, data)) load()
    }
}
