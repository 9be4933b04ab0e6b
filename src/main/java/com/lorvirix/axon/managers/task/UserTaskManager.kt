package com.lorvirix.axon.managers.task

import com.google.gson.JsonObject
import com.lorvirix.axon.model.AxonResponse
import com.lorvirix.axon.model.study.Study
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.axon.utils.JsonParseException
import com.lorvirix.cortex.api.ApiClient
import com.lorvirix.cortex.api.commands.objects.GetObjectCommand
import com.lorvirix.cortex.api.commands.objects.ListObjectsCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Reads a group's study and tasks, with their steps in `c_order`: `c_groups` (`c_study`,
 * `c_public`), `c_tasks` (`c_group`), `c_steps` (`c_task`).
 */
class UserTaskManager : KoinComponent {

    /** The public group's tasks; nobody needs to be signed in. */
    suspend fun fetchPublicInformation() = fetch("FAULT_NO_PUBLIC_INFO") {
        list("c_groups", JsonObject().apply { addProperty("c_public", true) }).firstOrNull()
    }

    /** The tasks of the signed-in account's group (its `c_group`). */
    suspend fun fetchGroupTasks() = fetch("FAULT_INVALID_STATE") {
        get<ApiClient>().currentUser?.stringValueWithPropertyName("c_group")?.let { instance("c_groups", it) }
    }

    /** The study of the group that [group] finds, or the fault; no group gives [noGroupKey]'s. */
    private suspend fun fetch(noGroupKey: String, group: suspend () -> ObjectInstance?): AxonResponse<Study> {
        return try {
            val found = group() ?: return AxonResponse(fault = get<AxonUtils2>().createLegacyAxonFault(noGroupKey))
            val tasks = list("c_tasks", where("c_group", found.id)).map { task ->
                Task(task, list("c_steps", where("c_task", task.id)).sortedBy { it.json["c_order"]?.asInt })
            }
            AxonResponse(Study(instance("c_studies", found.stringValueWithPropertyName("c_study")!!), tasks))
        } catch (e: JsonParseException) {
            AxonResponse(fault = e.fault)
        }
    }

    private fun where(property: String, id: ObjectId) = JsonObject().apply { addProperty(property, id.stringRepresentation()) }

    private suspend fun list(objects: String, where: JsonObject) = call<List<ObjectInstance>> { get<ListObjectsCommand>().execute(objects, where, it) }

    private suspend fun instance(objects: String, id: String) = call<ObjectInstance> { get<GetObjectCommand>().execute(objects, ObjectId(id), it) }

    /** The command's result; its fault is thrown, carried by a JsonParseException. */
    private suspend fun <T> call(command: (ObjectFaultCallback<T>) -> Unit): T = suspendCoroutine { c ->
        command(ObjectFaultCallback { result, fault -> if (result != null) c.resume(result) else c.resumeWithException(JsonParseException(fault)) })
    }
}
