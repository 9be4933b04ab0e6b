package com.lorvirix.axon

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.managers.notification.UserNotificationManager
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.cortex.api.commands.org.GetOrgPublicInfoCommand
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.SessionInfo
import java.io.File
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * The study SDK. Koin must hold cortexModule and axonModule; the app then calls [start].
 */
object Axon : MDAxon, MDAxonInternal, KoinComponent {
    override var taskManager: UserTaskManager? = null
        private set
    private lateinit var outputDirectory: File
    private val analytics = AxonAnalytics()

    @JvmStatic
    fun sharedInstance() = this

    /**
     * Points Cortex at the backend and reads the org's public information; then creates the asset
     * folder (files dir/axon), the reminders' channel and the task manager. Null on success, else
     * the fault (the task manager stays null).
     */
    suspend fun start(context: Context, baseUrl: String, orgCode: String, clientKey: String): Fault? {
        get<SessionInfo>().also {
            it.baseUrl = baseUrl
            it.orgCode = orgCode
            it.clientKey = clientKey
        }
        taskManager = null
        val fault = suspendCoroutine<Fault?> { c -> get<GetOrgPublicInfoCommand>().execute { _, fault -> c.resume(fault) } }
        if (fault == null) {
            outputDirectory = File(context.filesDir, "axon").apply { mkdirs() }
            UserNotificationManager.createNotificationChannel(context)
            taskManager = UserTaskManager()
        }
        return fault
    }

    override fun getLocalizedError(fault: Fault, locale: String?): String {
        val id = get<LocalizationHelper>().getLegacyErrorStringResourceFor(fault.code) ?: return fault.message
        val resources = locale?.split('_')?.let { parts ->
            val context = get<Context>()
            val configuration = Configuration(context.resources.configuration).apply { setLocale(Locale(parts[0], parts.getOrElse(1) { "" })) }
            context.createConfigurationContext(configuration).resources
        } ?: get<Resources>()
        return resources.getString(id)
    }

    override fun getAnalytics() = analytics

    override fun getGeneralOutputDirectory(): String = outputDirectory.path
}
