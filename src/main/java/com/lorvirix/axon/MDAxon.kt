package com.lorvirix.axon

import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.cortex.model.Fault

/**
 * The public API of the study SDK.
 */
interface MDAxon {
    /** Null until the SDK is started (see [Axon.start]). */
    val taskManager: UserTaskManager?

    /** The text of the fault's legacy key (its code) in [locale] ("es_ES"), else its own message. */
    fun getLocalizedError(fault: Fault, locale: String?): String
}
