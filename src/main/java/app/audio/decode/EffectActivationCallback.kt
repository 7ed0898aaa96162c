package app.audio.decode

import android.content.Context
import android.net.Uri
import android.opengl.GLES20
import android.util.Size
import app.android.TimeUtils
import app.audio.encode.AudioEncodeData
import app.audio.encode.MediaEncoder
import app.sync.DualGate
import app.video.blur.BlurState
import com.fenriro.sdk.core.Rotation
import com.fenriro.sdk.ve.data.VideoDrawParams
import com.fenriro.sdk.ve.domain.TimeBundle
import com.fenriro.sdk.ve.media.CallbackEvent
import com.fenriro.sdk.ve.media.DecodeParams
import com.fenriro.sdk.ve.media.TextureUploader
import com.fenriro.sdk.ve.media.VideoPlayer
import com.fenriro.sdk.ve.media.VideoPlayerFactory
import com.fenriro.sdk.ve.media.VideoSource
import gl.EglWindowSurface
import gl.GlViewport
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * Decodes one range of a clip (source times [startNs, endNs]) and draws each frame into the
 * encoder's input surface, stamped at offsetNs plus the frame's time within the range. The gate
 * holds each frame until the encoder has taken it. The audio track is the one [audioEncodeData]
 * gives the encoder; this class feeds no samples of its own.
 */
class EffectActivationCallback(
    private val context: Context,
    private val playerFactory: VideoPlayerFactory,
    private val offsetNs: Long,
    private val startNs: Long,
    private val endNs: Long,
    @Suppress("UNUSED_PARAMETER") audioEncodeData: AudioEncodeData,
    private val uri: Uri,
    private val encoder: MediaEncoder,
    private val surface: EglWindowSurface,
    private val gate: DualGate,
    private val blurState: BlurState,
    private val size: Size,
    private val rotation: Rotation,
    private val drawParams: VideoDrawParams,
) {
    /** Output time the range took, in ns; null when it could not be decoded. */
    var consumedTime: Long? = null
        private set

    private lateinit var player: VideoSource
    private var lastPresentationNs = -1L

    fun process() {
        val listener = object : VideoSource.Listener {
            override fun onDecodeParams(params: DecodeParams) {
                params.setRotation(rotation.angle)
                blurState.allocateTextures(params)
            }

            override fun getFormatDrawParams() = VideoSource.Listener.FormatDrawParams(drawParams, size)

            override fun onFrameReady(presentationTimeRangeUs: LongRange, outputBufferIndex: Int) {}

            override fun onSeekPerformed(startTimeUs: Long) {}
        }
        player = playerFactory.create(context, uri, CallbackEvent(::onFrame), listener)
        player.seekTo(TimeUtils.nsToUs(startNs))
        val state = player.play()
        player.clear()
        consumedTime = if (state == VideoPlayer.PlayState.FINISHED && lastPresentationNs >= 0) {
            lastPresentationNs - offsetNs + FRAME_INTERVAL_NS
        } else {
            null
        }
    }

    private fun onFrame(params: DecodeParams, index: Int, buffer: ByteBuffer, timeUs: Long, flags: Int) {
        val frameNs = TimeUtils.usToNs(timeUs)
        if (frameNs > endNs) {
            // prepare() stops the decode loop; play() then returns FINISHED.
            player.prepare()
            player.setVolume(index)
            return
        }
        val presentationNs = offsetNs + maxOf(0L, frameNs - startNs)
        // Frames decoded from the key frame up to the range start are dropped.
        if (startNs - frameNs >= FRAME_INTERVAL_NS || presentationNs <= lastPresentationNs) {
            player.setVolume(index)
            return
        }
        TextureUploader.uploadFrame(params, blurState.textures, buffer)
        gate.armGate()
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        blurState.drawer(size).drawFromBuffer(
            TimeUtils.nanosToSeconds(presentationNs).toFloat(), params, blurState.textures, buffer,
            TimeBundle(0, TimeUtils.nanosToMillis(presentationNs)), GlViewport(size), 0, false
        )
        encoder.drain()
        surface.setPresentationTime(presentationNs)
        surface.swapBuffers()
        gate.awaitGate()
        lastPresentationNs = presentationNs
        player.setVolume(index)
    }

    private companion object {
        val FRAME_INTERVAL_NS = TimeUnit.SECONDS.toNanos(1) / 30
    }
}
