/*
 * Declares the app's own Koin definitions and starts Koin when the process is created, so every
 * repository, preference store and view model injected below is resolved from the Cortex, study
 * SDK and app modules together.
 */
package com.lorvirix.axon.flask

import android.app.Application
import com.lorvirix.axon.di.axonModule
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationViewModel
import com.lorvirix.axon.flask.ui.languageselection.LanguageSelectionViewModel
import com.lorvirix.axon.flask.ui.main.MainViewModel
import com.lorvirix.axon.flask.ui.profile.ProfileViewModel
import com.lorvirix.axon.flask.ui.resources.ResourcesViewModel
import com.lorvirix.axon.flask.ui.tasks.TasksViewModel
import com.lorvirix.axon.flask.ui.verification.VerificationViewModel
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.cortex.di.cortexModule
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module

/** The app's own definitions, beside the Cortex and study SDK modules. */
val appModule = module {
    // Singles are shared by every screen; StudyRepository in particular must stay single, because
    // the start-up writes the downloaded study into it and the main screen reads it back.
    single { PatientAppPreferences(androidContext()) }
    single { UserRepository(androidContext(), get(), get()) }
    // A viewModel definition creates one instance per owning screen, which survives configuration
    // changes; each get() is resolved by its constructor parameter's type.
    viewModel { InitialConfigurationViewModel(androidContext(), get(), get(), get()) }
    viewModel { LanguageSelectionViewModel(get(), get()) }
    viewModel { VerificationViewModel(get(), get()) }
    single { StudyRepository() }
    viewModel { MainViewModel(androidContext(), get(), get(), get()) }
    viewModel { TasksViewModel(androidContext(), get(), get(), get(), get()) }
    viewModel { ProfileViewModel(androidContext(), get()) }
    viewModel { ResourcesViewModel(get(), get(), get(), get()) }
}

/**
 * Starts Koin with the Cortex, study SDK and app modules.
 */
class PatientApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@PatientApplication)
            // axonModule's AxonAssetDownloader factory reads Axon's task manager only when
            // resolved, so loading it here, before Axon is started, is fine.
            modules(cortexModule, axonModule, appModule)
        }
    }
}
