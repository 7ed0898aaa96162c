package video2

import android.graphics.Bitmap
import android.util.Size
import android.view.SurfaceHolder
import app.timeline.TimelineEffect
import com.fenriro.sdk.ve.domain.VideoRecordRange
import effect.timed.TimedEffect
import gl.GlViewport

/**
 * Players handed out by PlayerPool are shared between users; recycle resets only ranges, overlays,
 * rotation, listener and message callback, so speed, volume, looping, effects and other settings
 * stay as the previous user left them.
 */
interface VideoPlayer {

    /**
     * Every callback except onEvent has an empty default body, so listeners override only what
     * they need.
     */
    interface VideoPlayerListener {

        fun onEvent(event: PlayerEvent)

        fun onDurationsChanged(durationsMs: List<LongRange>) {}

        /** Provides the viewport of the rendered video on a destination surface. */
        fun onViewportChanged(viewport: GlViewport) {}

        fun onFrame(bmp: Bitmap) {}

        /** Notifies about a change of the playback state. */
        fun onStateChanged(state: PlaybackState) {}

        fun onProgress(progress: Int) {}
    }

    /**
     * Separate from PlayerEvent: delivers plain text errors and warnings.
     */
    interface MessageCallback {
        fun onError(message: String)

        fun onWarning(message: String)
    }

    /**
     * Null detaches the listener; PlayerPool.recycle does this.
     */
    fun setListener(listener: VideoPlayerListener?)

    /**
     * Set the surface where the video output can be rendered.
     */
    fun setSurface(surface: SurfaceHolder)

    /** Clears the surface */
    fun clearSurface(surface: SurfaceHolder)

    /** Sets the size of the view that the player can use */
    fun setOutputSize(size: Size)

    /** Sets the scaling behaviour of the player output. */
    fun setScaleMode(scaleMode: ScaleMode)

    /** Checks if the receiving player supports the view size */
    fun isSizeSupported(size: Size): Boolean

    /** Sets the clip/picture of the player that are used for the timeline. */
    fun setVideoRanges(ranges: List<VideoRecordRange>, workerId: Int = -1)

    /** Sets the overlays that the player applies to the media */
    fun setOverlays(overlays: List<TimedEffect<*>>)

    /** Sets the effects of the player that are used to filter the media. */
    fun setEffects(effects: List<TimelineEffect>)

    /**
     * Set whether to loop the video.
     *
     * @param looping true to loop the video
     */
    fun setLooping(looping: Boolean)

    /** Sets if the player should play the audio of the media clips. */
    fun setAudioEnabled(enabled: Boolean)

    /** Sets the speed of the entire timeline */
    fun setSpeed(speed: Float)

    /** Adjusts the volume of the audio for the entire timeline */
    fun setVolume(volume: Float)

    /**
     * Null removes the callback, as PlayerPool.recycle does.
     */
    fun setMessageCallback(callback: MessageCallback?)

    // Apply rotation
    fun setRotation(rotation: Int)

    /** Loads the player data / resources. */
    fun prepare()

    /** Is the player ready? */
    fun isReady(): Boolean

    /** Deletes or recycles the player with all its resources and data. */
    @Throws(InterruptedException::class)
    fun release(waitForCompletion: Boolean)

    /** Pauses the player. */
    fun pause()

    /** Set player to full mute/unmute */
    fun setMuted(mute: Boolean)
}
