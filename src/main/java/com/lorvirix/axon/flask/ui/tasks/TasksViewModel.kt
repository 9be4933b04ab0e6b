/*
 * Loads the tasks from the study SDK's task manager, shows a localized loading banner while it
 * works, and submits a finished task's answers before reloading. Work starts at creation with the
 * loading text; after a task result, work runs send and then fetchTasks, in that order, under the
 * sending text. All of the LiveData are written from viewModelScope, so they are set on the main
 * thread.
 */
package com.lorvirix.axon.flask.ui.tasks

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.model.task.Task
import com.lorvirix.cortex.api.commands.objects.CreateObjectCommand
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import org.researchstack.backbone.result.TaskResult
import org.researchstack.backbone.ui.ViewTaskActivity

/**
 * The Tasks tab: the tasks of the public group, or of the signed-in user's group, from the study
 * SDK. A finished task's answers go to the backend (`c_task_responses`), then the list reloads.
 */
class TasksViewModel(
    private val context: Context,
    private val preferences: PatientAppPreferences,
    private val users: UserRepository,
    private val axon: MDAxon,
    private val createObject: CreateObjectCommand
) : ViewModel() {

    val loading = MutableLiveData<Boolean>()
    val loadingText = MutableLiveData<String>()
    val availableTasks = MutableLiveData<List<Task>>()

    init {
        // The first load runs as soon as the view model is created, before any fragment observes
        // it.
        work(R.string.tasks_loading) { fetchTasks() }
    }

    /** Shows the loading banner with [textId] while [block] runs. */
    private fun work(@StringRes textId: Int, block: suspend () -> Unit) = viewModelScope.launch {
        loadingText.value = getLocalizedString(context, preferences.preferredLocale, textId)
        loading.value = true
        block()
        loading.value = false
    }

    private suspend fun fetchTasks() {
        // Without a task manager the list keeps its value, and work still turns the banner off.
        val manager = axon.taskManager ?: return
        // A logged-in user gets their group's tasks; anyone else gets the public group's.
        val response = if (users.hasBeenLoggedIn()) manager.fetchGroupTasks() else manager.fetchPublicInformation()
        // A fault is only logged; availableTasks keeps its previous list.
        response.data?.let { availableTasks.value = it.tasks } ?: MDLog.e(TAG, "No tasks: ${response.fault?.message}")
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The cast yields null when the extra is missing or is not a TaskResult, and that case is
        // ignored.
        val result = data?.getSerializableExtra(ViewTaskActivity.EXTRA_TASK_RESULT) as? TaskResult
        // send must finish before fetchTasks, so the reloaded list already reflects the submitted
        // answers.
        if (requestCode == TASK_REQUEST && resultCode == Activity.RESULT_OK && result != null) work(R.string.tasks_sending) {
            send(result)
            fetchTasks()
        }
    }

    /** The task's answers, one per step (its answer as text), from the user or the public user id. */
    private suspend fun send(result: TaskResult) = suspendCoroutine<Unit> { c ->
        val answers = JsonArray()
        // Each entry maps a step identifier to its result; a null answer or a null inner result
        // stores c_value as JSON null.
        result.results.forEach { (step, answer) ->
            answers.add(JsonObject().apply {
                addProperty("c_step", step)
                addProperty("c_value", answer?.result?.toString())
            })
        }
        val response = JsonObject().apply {
            addProperty("c_task", result.identifier)
            addProperty("c_public_user", users.publicUserId)
            add("c_step_responses", answers)
        }
        createObject.execute("c_task_responses", response) { _, fault ->
            fault?.let { MDLog.e(TAG, "Answers not sent: ${it.message}") }
            // Resumes on faults too, so the reload still runs and the banner is still cleared
            // after a failed upload.
            c.resume(Unit)
        }
    }

    companion object {
        const val TAG = "TasksViewModel"
        /**
         * Must differ from ProfileFragment.LANGUAGE_REQUEST (2), because both results come back to
         * the same activity.
         */
        const val TASK_REQUEST = 1
    }
}
