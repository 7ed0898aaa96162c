/*
 * Moves player commands onto the render thread's message queue: each public method packs its
 * arguments into a Message under a private code, and handleMessage, running on the handler's
 * thread, unpacks them and calls the matching VideoPlayerThread method. Booleans and small ints
 * travel in arg1 and arg2, objects in obj. Delivery is asynchronous, so commands take effect in
 * the order sent but only after the caller has returned; postWithLatch is the only method that
 * hands the caller something to wait on.
 */
package app.player

import android.os.Message
import android.util.Size
import android.view.Surface
import app.thread.HandlerBase
import app.timeline.TimelineEffect
import com.fenriro.sdk.ve.domain.VideoRecordRange
import effect.timed.TimedEffect
import java.util.concurrent.CountDownLatch
import video2.ScaleMode
import video2.VideoPlayer.MessageCallback
import video2.VideoPlayer.VideoPlayerListener

/** Handles scheduling messages on the rendering thread. */
internal class RenderHandler(renderThread: VideoPlayerThread) :
    HandlerBase<VideoPlayerThread>(renderThread) {

    fun setSurface(surface: Surface) {
        sendMessage(obtainMessage(MSG_SURFACE_CREATED, surface))
    }

    /**
     * Returns false when the message could not be queued, for example once the looper has quit,
     * and then nothing will count the latch down here, so the caller should not block on it;
     * otherwise the latch is handed to onSurfaceDestroyed on the render thread.
     */
    fun postWithLatch(barrier: CountDownLatch): Boolean {
        return sendMessage(obtainMessage(MSG_SURFACE_DESTROYED, barrier))
    }

    /**
     * Width travels in arg1 and height in arg2, so no object is allocated for the pair.
     */
    fun setDimensions(width: Int, height: Int) {
        sendMessage(obtainMessage(MSG_SURFACE_CHANGED, width, height))
    }

    fun release() {
        // Pending messages are dropped first, so setters queued earlier never run against a thread
        // that is shutting down, and release becomes the next message handled.
        removeCallbacksAndMessages(null)
        sendMessage(obtainMessage(MSG_RELEASE))
    }

    fun pause() {
        sendMessage(obtainMessage(MSG_PAUSE))
    }

    /**
     * The seek position goes in arg1 and the list in obj by reference, and it is read later on the
     * render thread, so the caller must not change the list after sending.
     */
    fun setVideoRanges(ranges: List<VideoRecordRange>, seekPosition: Int) {
        sendMessage(obtainMessage(MSG_SET_VIDEO_RANGES, seekPosition, 0, ranges))
    }

    fun stopRecording() {
        sendMessage(obtainMessage(MSG_STOP_RECORDING))
    }

    fun setMuted(muted: Boolean) {
        // The flag is packed into arg1 with encodeFlag and unpacked with decodeFlag in
        // handleMessage, so the two calls must stay paired.
        sendMessage(
            obtainMessage(
                MSG_SET_MUTED,
                HandlerBase.encodeFlag(muted),
                0
            )
        )
    }

    fun setVolume(volume: Float) {
        sendMessage(obtainMessage(MSG_SET_VOLUME, volume))
    }

    fun setMaskIntensity(intensity: Float) {
        sendMessage(obtainMessage(MSG_SET_MASK_INTENSITY, intensity))
    }

    fun setScaleType(scaleType: ScaleMode) {
        sendMessage(obtainMessage(MSG_SET_SCALE_TYPE, scaleType))
    }

    fun seekTo(position: Int) {
        // Removing a seek that has not been delivered yet makes rapid calls collapse into one, so
        // only the newest position is applied.
        removeMessages(MSG_SEEK_TO)
        sendMessage(obtainMessage(MSG_SEEK_TO, position))
    }

    fun setEffects(overlays: List<TimedEffect<*>>) {
        sendMessage(obtainMessage(MSG_SET_OVERLAYS, overlays))
    }

    fun clearEffects() {
        sendMessage(obtainMessage(MSG_CLEAR_OVERLAYS))
    }

    fun setMusicEffects(musicEffects: List<TimelineEffect>) {
        sendMessage(obtainMessage(MSG_SET_MUSIC_EFFECTS, musicEffects))
    }

    fun setMirrored(mirrored: Boolean) {
        sendMessage(obtainMessage(MSG_SET_AUDIO_MIRRORED, mirrored))
    }

    fun setLooping(looping: Boolean) {
        sendMessage(obtainMessage(MSG_SET_LOOPING, looping))
    }

    fun setOutputSize(outputSize: Size) {
        sendMessage(obtainMessage(MSG_SET_OUTPUT_SIZE, outputSize))
    }

    fun setEventListener(listener: VideoPlayerListener?) {
        sendMessage(obtainMessage(MSG_SET_PLAYER_LISTENER, listener))
    }

    fun setErrorListener(listener: MessageCallback?) {
        sendMessage(obtainMessage(MSG_SET_ERROR_LISTENER, listener))
    }


    @Suppress("UNCHECKED_CAST")
    override fun handleMessage(msg: Message) {
        val what = msg.what
        // While task is null, every message is discarded silently.
        val thread = task
        if (thread == null) {
            return
        }

        // Each branch must read the same type its sender stored: plain as casts throw
        // ClassCastException on null or on another type, while the two listener branches use as?
        // so that null gets through. Any code not listed falls to the else branch and throws.
        when (what) {
            MSG_SURFACE_CREATED -> thread.onSurfaceCreated(msg.obj as Surface)
            MSG_SURFACE_CHANGED -> thread.onSurfaceChanged(msg.arg1, msg.arg2)
            MSG_SURFACE_DESTROYED -> thread.onSurfaceDestroyed(msg.obj as CountDownLatch)
            MSG_RELEASE -> thread.release()
            MSG_PAUSE -> thread.pausePlayback()
            MSG_SET_OVERLAYS -> thread.setEffects(msg.obj as List<TimedEffect<*>>)
            MSG_CLEAR_OVERLAYS -> thread.clearEffects()
            MSG_SET_AUDIO_MIRRORED -> thread.setMaskVisible(msg.obj as Boolean)
            MSG_STOP_RECORDING -> thread.captureFrame()
            MSG_SET_VIDEO_RANGES -> thread.setRecordRanges(msg.obj as List<VideoRecordRange>, msg.arg1)
            MSG_SET_LOOPING -> thread.setMuted(msg.obj as Boolean)
            MSG_SET_OUTPUT_SIZE -> thread.setDrawSize(msg.obj as Size)
            MSG_SET_PLAYER_LISTENER -> thread.setPlayerListener(msg.obj as? VideoPlayerListener)
            MSG_SET_ERROR_LISTENER -> thread.setErrorListener(msg.obj as? MessageCallback)
            MSG_SET_MUTED -> thread.startPlayback(HandlerBase.decodeFlag(msg.arg1))
            MSG_SET_VOLUME -> thread.setVolume(msg.obj as Float)
            MSG_SET_SCALE_TYPE -> thread.setScaleType(msg.obj as ScaleMode)
            MSG_SEEK_TO -> thread.seekToPosition(msg.obj as Int)
            MSG_SET_MASK_INTENSITY -> thread.setMaskIntensity(msg.obj as Float)
            MSG_SET_MUSIC_EFFECTS -> thread.setMusicEffects(msg.obj as List<TimelineEffect>)
            else -> throw RuntimeException("Unknown message $what")
        }
    }

    /**
     * The codes must stay distinct, because handleMessage chooses a branch by value alone.
     */
    companion object {
        private const val MSG_RELEASE = 1
        private const val MSG_SURFACE_CREATED = 2
        private const val MSG_SURFACE_CHANGED = 3
        private const val MSG_SURFACE_DESTROYED = 4
        private const val MSG_SET_OUTPUT_SIZE = 6
        private const val MSG_SET_PLAYER_LISTENER = 10
        private const val MSG_SET_VIDEO_RANGES = 11
        private const val MSG_SET_MUTED = 12
        private const val MSG_PAUSE = 13
        private const val MSG_SEEK_TO = 14
        private const val MSG_SET_VOLUME = 15
        private const val MSG_SET_SCALE_TYPE = 18
        private const val MSG_SET_OVERLAYS = 30
        private const val MSG_CLEAR_OVERLAYS = 31
        private const val MSG_SET_LOOPING = 32
        private const val MSG_SET_AUDIO_MIRRORED = 33
        private const val MSG_SET_ERROR_LISTENER = 34
        private const val MSG_SET_MASK_INTENSITY = 45
        private const val MSG_SET_MUSIC_EFFECTS = 50
        private const val MSG_STOP_RECORDING = 60
    }
}
