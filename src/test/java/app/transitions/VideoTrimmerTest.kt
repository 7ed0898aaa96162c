package app.transitions

import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import app.alert.EditorAlertShower
import app.audio.decode.VideoDecoderFactory
import app.editor.DefaultAspectRatioProvider
import app.editor.EditorEffects
import app.editor.ThumbCollectorRegistry
import app.editor2.EditorApi
import app.editor2.EditorAspectSettingsProvider
import app.editor2.EditorConfig
import app.galdenor.session.AspectSettingsViewModel
import app.media.gallery.createDurationFormatter
import app.media2.VibratorHelper
import app.media2.ViewMode
import app.ui.MultiUriContract
import com.fenriro.sdk.core.data.TrackData
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.data.VideoScaleType
import com.fenriro.sdk.ve.domain.VideoRangeList
import com.fenriro.sdk.ve.domain.VideoRecordRange
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import video2.PlayerPool
import video2.VideoPlayer
import video2.VideoPlayerFactory
import java.io.File
import java.lang.reflect.Proxy

/** The trimmer screen, joined as the app joins it, is licence-gated. */
@RunWith(RobolectricTestRunner::class)
class VideoTrimmerTest {

    class Host : FragmentActivity(), VideoTrimmerFragment.ActionCallback {
        var done: List<VideoRecordRange>? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(app.R.style.AppTheme)
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = app.R.id.videoCreationFragmentContainer })
        }

        override fun onTrimmerDone(videos: List<VideoRecordRange>, trackData: TrackData?) { done = videos }
        override fun onTrimmerCancel() = Unit
        override fun onAddVideosFinished() = Unit
        override fun onAction2() = Unit
    }

    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun openingTheTrimmerStopsAtTheLicenceRefusal() {
        val clip = VideoRecordRange(
            durationMs = 3000, speed = 1f, sourceUri = Uri.fromFile(File(ctx.filesDir, "clip.mp4")),
            drawParams = VideoDrawParams(VideoScaleType.CenterCrop), type = ViewMode.GALLERY, pipApplied = false
        )
        val koin = GlobalContext.get()
        val notReady = Proxy.newProxyInstance(VideoPlayer::class.java.classLoader, arrayOf(VideoPlayer::class.java)) { _, m, _ ->
            if (m.name == "isReady" || m.name == "isSizeSupported") false else null
        } as VideoPlayer
        // The editor session: its app binding waits on a reader not yet in the build.
        val session = Proxy.newProxyInstance(EditorApi::class.java.classLoader, arrayOf(EditorApi::class.java)) { _, m, _ ->
            if (m.name == "hasEnoughSpace") true else null
        } as EditorApi
        val aspects = EditorAspectSettingsProvider()
        loadKoinModules(module {
            viewModel {
                VideoTrimmerViewModel(
                    ctx, EditorConfig(), EditorAlertShower(), createDurationFormatter(), VideoDecoderFactory,
                    session, koin.get(), koin.get(), koin.get(), MultiUriContract(), koin.get(), aspects, koin.get(),
                    VibratorHelper(ctx), AspectSettingsViewModel(koin.get(), aspects), PlayerPool(VideoPlayerFactory { notReady }),
                    koin.get(named("audioDurationExtractor")), koin.get(named("videoDurationExtractor")), false,
                    DefaultAspectRatioProvider(), ThumbCollectorRegistry(ctx), TimelineActionsProvider(), EditorEffects()
                )
            }
        })

        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // The preview size the trimmer asks for is licensed: the refusal stops the screen before it shows a clip.
        val error = assertThrows(Exception::class.java) {
            host.supportFragmentManager.beginTransaction()
                .add(app.R.id.videoCreationFragmentContainer, VideoTrimmerFragment.newInstance(VideoRangeList(listOf(clip)), null, false))
                .commitNow()
        }
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { it.message.orEmpty().contains("license token is undefined") })
        assertNull(host.done)
    }
}
