package app.audio

import android.content.Context
import android.graphics.SurfaceTexture
import android.net.Uri
import android.opengl.Matrix
import android.os.Looper
import android.view.Surface
import app.audio.encode.AudioSource
import app.audio.encode.BufferSink
import app.pip.PictureInPictureDrawData
import app.pip.PictureInPictureSource
import app.pip.PictureInPictureSourceParams
import app.pip2.PipParamType
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import gl.GlUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The picture-in-picture video beside the camera: the chosen video is played by ExoPlayer, looping,
 * into an external texture of the render thread's context. Its sound plays aloud at the chosen
 * volume; it is not mixed into the recording (no audio source). Made and used on the render thread.
 */
class EglRenderer(private val context: Context) : PictureInPictureSource {

    private var textureId = 0
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null
    private var player: ExoPlayer? = null
    private var uri: Uri = Uri.EMPTY
    private val frameAvailable = AtomicBoolean(false)
    private val matrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    override fun init() {
        textureId = GlUtils.createExternalTexture()
        surfaceTexture = SurfaceTexture(textureId).apply {
            setOnFrameAvailableListener { frameAvailable.set(true) }
            surface = Surface(this)
        }
    }

    /** Plays the first video of [params]; Uri.EMPTY plays none. */
    override fun setParams(params: List<PictureInPictureSourceParams>) {
        val source = params.firstOrNull() ?: PictureInPictureSourceParams.EMPTY
        player?.release()
        player = null
        uri = source.uri
        if (uri == Uri.EMPTY) return
        player = ExoPlayer.Builder(context).setLooper(Looper.myLooper() ?: Looper.getMainLooper()).build().apply {
            setVideoSurface(surface)
            setMediaItem(MediaItem.fromUri(uri))
            repeatMode = Player.REPEAT_MODE_ALL
            volume = source.playbackVolume
            prepare()
            play()
        }
    }

    /** Ready without a video, else once the player can play. */
    override fun isReady(): Boolean = player?.let { it.playbackState == Player.STATE_READY } ?: true

    override fun getDrawData(timeUs: Long): PictureInPictureDrawData {
        if (frameAvailable.getAndSet(false)) {
            surfaceTexture?.apply {
                updateTexImage()
                getTransformMatrix(matrix)
            }
        }
        val size = player?.videoSize
        return PictureInPictureDrawData(textureId, true, false, matrix, size?.width ?: 0, size?.height ?: 0)
    }

    /** A recording starts: the video starts over with it. */
    override fun start(bufferSink: BufferSink?, presentationTimeUs: Long) {
        player?.apply {
            seekTo(0)
            play()
        }
    }

    override fun onFrameRendered() = Unit

    override fun seekTo(timeUs: Long) {
        player?.seekTo(timeUs / 1000)
    }

    override fun stop() {
        player?.pause()
    }

    override fun getAudioSource(): AudioSource? = null

    override fun getType(): PipParamType = PipParamType.EXTRA

    override fun pause() {
        player?.pause()
    }

    override fun release() {
        player?.release()
        player = null
        surface?.release()
        surfaceTexture?.release()
        surface = null
        surfaceTexture = null
        if (textureId != 0) GlUtils.deleteTexture(textureId)
        textureId = 0
    }
}
