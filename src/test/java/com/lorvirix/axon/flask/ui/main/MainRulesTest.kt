/*
 * Tests the main screen's view model and the tasks and resources view models against the backend
 * set up by AppTestBase. Each test first starts the Axon SDK through start, where null means
 * success. It then fetches the study's public information and puts it into a StudyRepository,
 * which the view models read. The first test checks that the configuration is refused while no
 * study is set, and that a bad client key shows up as a configuration error. The second drives the
 * tasks and resources view models through activity results.
 */
package com.lorvirix.axon.flask.ui.main

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import com.lorvirix.axon.Axon
import com.lorvirix.axon.flask.AppJobsTest.Companion.BEN
import com.lorvirix.axon.flask.AppJobsTest.Companion.BEN_PASSWORD
import com.lorvirix.axon.flask.AppTestBase
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.ui.profile.ProfileFragment
import com.lorvirix.axon.flask.ui.resources.ResourcesViewModel
import com.lorvirix.axon.flask.ui.tasks.TasksViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.koin.core.get
import org.researchstack.backbone.result.TaskResult
import org.researchstack.backbone.ui.ViewTaskActivity

/** The rules the main screen rests on: a configured study and SDK, what is sent, what follows the language. */
class MainRulesTest : AppTestBase() {

    /**
     * Returns what Axon.start hands back after wait. The tests read null as a started SDK and any
     * other value as an error, as with the "no-key" client key below.
     */
    private fun start(clientKey: String = backend.clientKey) = wait { Axon.start(app, backend.baseUrl, backend.orgCode, clientKey) }

    /**
     * Needs a successful start first: taskManager and the fetched data are both read with !!, so
     * either one being null throws.
     */
    private fun study() = wait { Axon.taskManager!!.fetchPublicInformation() }.data!!

    @Test
    fun theMainScreenNeedsAConfiguredStudyAndAStartedSdk() {
        val studies = StudyRepository()
        // With no study in the repository yet, reading studyConfiguration throws
        // IllegalAccessException.
        assertThrows(IllegalAccessException::class.java) { MainViewModel(app, studies, get(), get()).studyConfiguration }
        assertNull(start())
        studies.study = study()
        MainViewModel(app, studies, get(), get()).apply {
            assertEquals(Color.parseColor("#00796B"), studyConfiguration.colorPrimary)
            assertEquals(listOf(null, null), listOf(configError.value, studyConfigurationError.value))
        }
        assertNotNull(start("no-key"))
        assertNotNull(MainViewModel(app, studies, get(), get()).studyConfigurationError.value)
    }

    @Test
    fun onlyAFinishedTaskIsSentAndALanguageChangeReloadsTheResources() {
        assertNull(start())
        assertNull(wait { get<UserRepository>().login(BEN, BEN_PASSWORD) })
        get<StudyRepository>().study = study()
        val tasks = TasksViewModel(app, preferences, get(), get(), get())
        until { tasks.loading.value == false }
        // The intent carries a TaskResult, yet the test expects neither call to start loading. The
        // task request comes back cancelled, and the language request is not a task request.
        val result = Intent().putExtra(ViewTaskActivity.EXTRA_TASK_RESULT, TaskResult("5f1a0000000000000000d002"))
        tasks.handleActivityResult(TasksViewModel.TASK_REQUEST, Activity.RESULT_CANCELED, result)
        tasks.handleActivityResult(ProfileFragment.LANGUAGE_REQUEST, Activity.RESULT_OK, result)
        assertEquals(false, tasks.loading.value)
        val resources = ResourcesViewModel(preferences, get(), get(), get())
        fun titles() = resources.resources.value?.map { it.stringValueWithPropertyName("c_title") }
        until { titles() == listOf("About the study") }
        preferences.preferredLocale = "es_ES"
        // The preferred locale is changed before the language result is handed over, and the
        // titles are then polled until the reload shows the Spanish one.
        resources.handleActivityResult(ProfileFragment.LANGUAGE_REQUEST, Activity.RESULT_OK, Intent().putExtra("locale_extra", "es_ES"))
        until { titles() == listOf("Sobre el estudio") }
    }
}
