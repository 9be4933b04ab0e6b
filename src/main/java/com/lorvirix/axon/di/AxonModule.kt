package com.lorvirix.axon.di

import com.lorvirix.axon.Axon
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.managers.assets.AxonAssetDownloader
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.managers.uploader.SampleUploader
import com.lorvirix.axon.managers.uploader.gfituploader.GFitSampleUploader
import com.lorvirix.axon.utils.AxonUtils2
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * The study SDK's Koin module, loaded beside cortexModule.
 */
val axonModule = module {
    single<MDAxon> { Axon }
    single { LocalizationHelper(get()) }
    single { androidContext().resources }
    single { AxonUtils2() }
    single<SampleUploader> { GFitSampleUploader() }
    // only once Axon is started: it needs the task manager and the output folder
    factory { AxonAssetDownloader(get(), Axon.taskManager!!, get(), Axon.getGeneralOutputDirectory()) }
}
