/*
 * On start, the application links the ffmpeg executable and then starts Koin with the application
 * context and the editor's module list. A failed link is only logged, so Koin starts either way.
 * onTerminate stops Koin before the platform's own teardown.
 */
package com.fenriro.sdk.ve.flow

import android.app.Application
import android.util.Log
import app.audio.decode.FFmpegExecutable
import app.di4.KoinModuleHolder
import app.effects2.FaceArModule
import app.melleVio.di.MelleVioModuleHolder
import di.GarneRexKoinModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module

/**
 * Starts Koin with the editor's modules when the app starts.
 */
class VideoEditorApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // runCatching swallows any exception from linking; the app runs on without ffmpeg and only
        // a warning is logged.
        runCatching { FFmpegExecutable.link(this) }.onFailure { Log.w("VideoEditorApplication", "No ffmpeg", it) }
        startKoin {
            androidContext(this@VideoEditorApplication)
            // The module list is built here, once per onCreate, from fresh holder instances.
            modules(editorModules())
        }
    }

    override fun onTerminate() {
        // Stopping Koin first lets anything it tears down still see a live application.
        stopKoin()
        super.onTerminate()
    }

    /**
     * Each holder is created anew here; the list is read only by startKoin.
     */
    private fun editorModules(): List<Module> = listOf(
        MelleVioModuleHolder().module,
        FaceArModule().module,
        injection.AppModuleHolder().module,
        GarneRexKoinModule().module,
        KoinModuleHolder().koinModule,
        app.di.AppModuleHolder().module,
        app.di2.DiModule().module,
        app.di6.KoinModules().module,
        app.di3.DiModules().getModuleOf(),
    )
}
