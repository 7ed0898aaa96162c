/*
 * Builds the Koin module that wires the export flow: an ExportController assembled from injected
 * collaborators and the named "exportDir" Uri, plus named duration constants, a notifier, the
 * export task, a planner, an error mapper and a codec settings store. Singles are created once per
 * Koin container, on first request. Factories build a new instance on every get().
 */
package app.di6

import android.content.Context
import android.net.Uri
import app.export.EditorExportDataProvider
import app.export.ExportDataProvider
import app.export.ExportTask2
import app.export3.Cleanable
import app.export3.CodecConfigStore
import app.export3.DefaultExportPlanner
import app.export3.ErrorMapper
import app.export3.ExportController
import app.export3.ExportErrorMapper
import app.export3.ExportNotifier
import app.export3.LoadingStatus
import app.export3.ExportPlanner
import app.export3.ExportedVideoHandler
import app.export3.ForegroundExportFlowManager
import app.export3.NoOpExportCallback
import app.export3.NoOpVideoProcessor
import org.koin.dsl.module
import org.koin.android.ext.koin.androidContext
import java.util.Objects
import org.koin.core.module.Module
import org.koin.core.qualifier.named

class KoinModules {

    val module: Module = module {
        single<ExportController> {
            // The literal false is passed by position, so its meaning depends on the constructor's
            // parameter order.
            ForegroundExportFlowManager(
                get(),
                get(),
                get(),
                get<Uri>(named("exportDir")),
                get(),
                false,
                get(),
                get(),
                get(),
            )
        }
        // Injected by name into EditorExportDataProvider below.
        single<Long>(named("exportPreviewOffsetMs")) { 500L }
        single<Long>(named("slideShowSourceVideoDurationMs")) { 2000L }
        single<Uri>(named("exportDir")) {
            // getExternalFilesDir can return null, for example when shared storage is unavailable.
            // For a root like /files, this builds a file Uri ending in /files/export.
            val folder = get<Context>().getExternalFilesDir("")?.let {
                Uri.fromFile(it)?.buildUpon()?.appendPath("export")?.build()
            }
            // A null folder throws a NullPointerException here, so resolving "exportDir" fails
            // instead of handing out a null Uri.
            Objects.requireNonNull(folder, "exportDir should't be null!")
            folder!!
        }
        single<LoadingStatus> { ExportNotifier(get(), get()) }
        single<ExportedVideoHandler> { NoOpVideoProcessor() }
        single<ExportTask2> {
            ExportTask2(
                get(),
                get(),
                get(),
                get(),
                get(named("videoDurationExtractor")),
            )
        }
        // As a factory, each injection gets a new provider.
        factory<ExportDataProvider> {
            EditorExportDataProvider(
                get(),
                get(),
                get(named("exportPreviewOffsetMs")),
                get(),
                get(),
                get(),
                get(),
                get(),
                get()
            )
        }
        factory<ExportPlanner> { DefaultExportPlanner(get(named("exportDir")), get()) }
        single<Cleanable> { NoOpExportCallback() }
        single<ErrorMapper> { ExportErrorMapper() }
        // Settings persist in the private "editor_settings" preferences file.
        single<CodecConfigStore> {
            CodecConfigStore(
                androidContext().getSharedPreferences(
                    "editor_settings",
                    Context.MODE_PRIVATE
                ),
                get()
            )
        }
    }
}
