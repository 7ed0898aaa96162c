/*
 * Koin definition that assembles a VideoTrimmerViewModel from the Android context and dependencies
 * fetched out of the scope. It then hands them to the constructor in that constructor's own
 * positional order. Several lookups use named qualifiers: two MediaDurationReader instances under
 * audio and video names, a DurationFormatter for the timeline, a Boolean single-video flag, and a
 * UiRequestContract resolved with ProviderFalseFlag as its parameters. The incoming
 * ParametersHolder is not used.
 */
package app.di2

import app.alert.AlertShower
import android.content.Context
import android.net.Uri
import androidx.fragment.app.Fragment
import app.aspect.AspectSettingsProvider
import com.fenriro.sdk.ve.media.VideoPlayerFactory
import app.media2.Vibrating
import app.editor2.EditorApi
import app.editor2.EditorConfig
import app.editor.AspectRatioProvider
import app.editor.EditorEffects
import app.editor.ThumbCollectorRegistry
import app.media.gallery.AudioPlayer
import app.media.gallery.DraftManager
import app.media.gallery.DurationFormatter
import app.media.MediaDurationReader
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import app.render.HardwareClassProvider
import app.render.MediaSizeResolver
import app.render.ResolutionProvider
import app.galdenor.session.AspectSettingsViewModel
import app.transitions.ActionProvider
import app.transitions.VideoTrimmerViewModel
import app.ui.UiRequestContract
import video2.PlayerPool

internal object TimelineViewModelDefinition : Function2<Scope, ParametersHolder, VideoTrimmerViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): VideoTrimmerViewModel {
        val context: Context = scope.androidContext()
        val videoPlayer: VideoPlayerFactory = scope.get()
        val api: EditorApi = scope.get()
        val draftManager: DraftManager = scope.get()
        val config: EditorConfig = scope.get()
        val size: MediaSizeResolver = scope.get()
        val provider: ResolutionProvider = scope.get()
        // ProviderFalseFlag is passed as the parameters lambda, so the "mediaDataProvider"
        // definition receives parametersOf(false) on this resolution.
        val request: UiRequestContract<List<Uri>, Fragment> =
            scope.get(named("mediaDataProvider"), ProviderFalseFlag)
        val alert: AlertShower = scope.get()
        val aspect: AspectSettingsProvider = scope.get()
        val hw: HardwareClassProvider = scope.get()
        val vibrating: Vibrating = scope.get()
        val displayFormatter: DurationFormatter =
            scope.get(named("timelineDurationFormatter"))
        val settings: AspectSettingsViewModel = scope.get()
        val playerPool: PlayerPool = scope.get()
        val audioPlayer: AudioPlayer = scope.get()
        // Both readers share the MediaDurationReader type, so only the qualifier tells audio from
        // video, and swapping the names would silently swap the readers.
        val audioExtractor: MediaDurationReader =
            scope.get(named("audioDurationExtractor"))
        val videoExtractor: MediaDurationReader =
            scope.get(named("videoDurationExtractor"))
        // The qualifier alone identifies this Boolean, since its type could not distinguish it
        // from any other Boolean binding.
        val isSingle: Boolean = scope.get(named("videoEditorSingleVideoMode"))
        val ratioProvider: AspectRatioProvider = scope.get()
        val thumbCollector: ThumbCollectorRegistry = scope.get()
        val actionProvider: ActionProvider = scope.get()
        val editorEffects: EditorEffects = scope.get()

        // Constructor order differs from resolution order: config and alert follow context
        // directly, and displayFormatter precedes videoPlayer. Match each argument by parameter,
        // not by the lines above.
        return VideoTrimmerViewModel(
            context,
            config,
            alert,
            displayFormatter,
            videoPlayer,
            api,
            draftManager,
            size,
            provider,
            request,
            audioPlayer,
            aspect,
            hw,
            vibrating,
            settings,
            playerPool,
            audioExtractor,
            videoExtractor,
            isSingle,
            ratioProvider,
            thumbCollector,
            actionProvider,
            editorEffects
        )
    }
}
