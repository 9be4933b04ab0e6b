package com.lorvirix.axon.flask.ui.main

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository

/** The colours of the study the app is configured for. */
class StudyConfiguration(@ColorInt val colorPrimary: Int, @ColorInt val gradientPrincipal: Int, @ColorInt val gradientSecondary: Int)

/**
 * The main screen's state: the study's colours, and whether the user is signed in. A colour that the
 * study lacks or that is not one is a configuration error (the app's colour stands in meanwhile); an
 * SDK without its task manager must be configured again from the launcher.
 */
class MainViewModel(context: Context, studies: StudyRepository, private val users: UserRepository, axon: MDAxon) : ViewModel() {

    val configError = SingleLiveEvent<Unit>()
    val studyConfigurationError = SingleLiveEvent<Unit>()

    private val configuration = studies.study?.let { study ->
        val colors = listOf(study.colorPrimary, study.gradientPrincipal, study.gradientSecondary)
            .map { color -> color?.let { runCatching { Color.parseColor(it) }.getOrNull() } }
        if (null in colors) configError.value = Unit
        val (primary, principal, secondary) = colors.map { it ?: ContextCompat.getColor(context, R.color.primary) }
        StudyConfiguration(primary, principal, secondary)
    }

    /** Throws IllegalAccessException when no study is configured. */
    val studyConfiguration: StudyConfiguration
        get() = configuration ?: throw IllegalAccessException("No study is configured")

    init {
        if (axon.taskManager == null) studyConfigurationError.value = Unit
    }

    fun isUserLoggedIn() = users.hasBeenLoggedIn()
}
