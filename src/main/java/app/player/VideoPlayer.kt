/*
 * Implements video2.VideoPlayer by owning one VideoPlayerThread and its RenderHandler:
 * isSizeSupported builds and starts them, and nearly every other method forwards to the handler,
 * while setSurface and clearSurface go to the thread. Before that call succeeds, and again after
 * release, both references are null and the forwarding calls do nothing. setMuted and
 * setVideoRanges first ask the license manager and forward only when it reports a valid license.
 */
package app.player

import android.content.Context
import android.util.Log
import android.util.Size
import android.view.SurfaceHolder
import app.license.FenriroLicenseManager as LicenseManager
import app.mask.video.RendererFactory
import app.timeline.TimelineEffect
import com.fenriro.sdk.ve.domain.VideoRecordRange
import effect.timed.TimedEffect
import effects.util.DurationHelper
import effects.util.FeatureFlags
import video2.ScaleMode
import video2.VideoPlayer.MessageCallback
import video2.VideoPlayer.VideoPlayerListener

internal class VideoPlayer(
    private val maskRendererFactory: RendererFactory,
    private val durationHelper: DurationHelper,
    private val playerWrapperFactory: PlayerWrapperFactory,
    private val context: Context
) : video2.VideoPlayer {
    /**
     * Both fields are set together in isSizeSupported and cleared together in release, and isReady
     * checks both.
     */
    private var renderHandler: RenderHandler? = null
    private var player: VideoPlayerThread? = null

    init {
        // This only logs a warning; construction continues either way.
        if (!FeatureFlags.isFlagTwoEnabled()) {
            Log.w("EditorLicense", "The token doesn't support the Playback API!")
        }
    }

    override fun setEffects(effects: List<TimelineEffect>) {
        renderHandler?.setMusicEffects(effects)
    }

    override fun setRotation(position: Int) {
        renderHandler?.seekTo(position)
    }

    override fun prepare() {
        renderHandler?.stopRecording()
    }

    override fun setMuted(muted: Boolean) {
        runIfLicensed {
            renderHandler?.setMuted(muted)
        }
    }

    override fun isSizeSupported(size: Size): Boolean {
        return try {
            // Releasing and waiting first means any earlier render thread has finished before a
            // new one is built.
            release(true)
            player = VideoPlayerThread(
                maskFactory = maskRendererFactory,
                durationHelper = durationHelper,
                context = context,
                playerWrapper = playerWrapperFactory.create(),
                drawSize = size
            )
            renderHandler = player!!.startAndGetHandler()
            true
        } catch (t: Throwable) {
            Log.w("AcmeVideoPlayer", "Error during VideoPlayer initialization", t)
            false
        }
    }

    override fun setMessageCallback(callback: MessageCallback?) {
        renderHandler?.setErrorListener(callback)
    }

    override fun setOverlays(effects: List<TimedEffect<*>>) {
        // An empty list sends a clear message instead of setting an empty list.
        if (effects.isEmpty()) {
            renderHandler?.clearEffects()
        } else {
            renderHandler?.setEffects(effects)
        }
    }

    override fun setSurface(surfaceHolder: SurfaceHolder) {
        player?.addSurfaceCallback(surfaceHolder)
    }

    override fun clearSurface(surfaceHolder: SurfaceHolder) {
        player?.removeSurfaceCallback(surfaceHolder)
    }

    override fun setVideoRanges(videoRanges: List<VideoRecordRange>, position: Int) {
        runIfLicensed {
            renderHandler?.setVideoRanges(videoRanges, position)
        }
    }

    override fun setListener(listener: VideoPlayerListener?) {
        renderHandler?.setEventListener(listener)
    }

    override fun setLooping(looping: Boolean) {
        renderHandler?.setLooping(looping)
    }

    override fun setAudioEnabled(enabled: Boolean) {
        renderHandler?.setMirrored(enabled)
    }

    override fun setOutputSize(size: Size) {
        renderHandler?.setOutputSize(size)
    }

    override fun setScaleMode(scaleMode: ScaleMode) {
        renderHandler?.setScaleType(scaleMode)
    }

    override fun release(waitForThread: Boolean) {
        renderHandler?.release()
        if (waitForThread) {
            // join blocks the calling thread until the render thread has ended.
            player?.join()
        }
        renderHandler = null
        player = null
    }

    /**
     * Ready only while the thread is still alive and a handler exists.
     */
    override fun isReady(): Boolean =
        player?.isAlive == true && renderHandler != null

    override fun pause() {
        renderHandler?.pause()
    }

    override fun setSpeed(speed: Float) {
        // The value is clamped to 0..1 before sending, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        renderHandler?.setMaskIntensity(speed.coerceIn(0f, 1f))
    }

    override fun setVolume(volume: Float) {
        renderHandler?.setVolume(volume)
    }

    private fun runIfLicensed(callback: () -> Unit) {
        // The action runs inside the license callback rather than directly, so it may run later
        // than this call returns.
        LicenseManager.getLicenseState { isLicensed -> onLicenseChecked(callback, isLicensed) }
    }

    companion object {
        private fun onLicenseChecked(
            callback: () -> Unit,
            isLicensed: Boolean
        ) {
            // Without a license the action is dropped, not kept for later, and only a warning is
            // logged.
            if (isLicensed) {
                callback()
            } else {
                Log.w(
                    "AcmeVideoPlayer",
                    "Your license has been revoked or expired. Please contact Acme https://www.acme.example/faq/kb-tickets/new"
                )
            }
        }
    }
}
