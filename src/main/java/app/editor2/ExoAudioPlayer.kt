/*
 * Wraps an ExoPlayer behind the AudioPlayer interface for one audio source at a time. Every player
 * command goes through doInPlayerScope, so it runs later as a main-thread coroutine, in call
 * order. The player itself is built by the first setSource. A separate polling job reports the
 * position to the listener about every 33 ms. release tears down the listener, the polling job,
 * the player and the scope, but a later command recreates the scope.
 */
package app.editor2

import android.content.Context
import android.net.Uri
import android.util.Log
import app.media.gallery.AudioPlayer
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ExoAudioPlayer(private val context: Context) : AudioPlayer {

    private var player: ExoPlayer? = null
    private var listener: ((position: Long) -> Unit)? = null
    private var updateJob: Job? = null
    private var scope: CoroutineScope? = MainScope()

    /**
     * Built on first use inside a main-scope block, so no locking is needed. Constant-bitrate
     * seeking lets files without a seek index still seek by estimating the byte offset.
     */
    private val mediaSourceFactory: ProgressiveMediaSource.Factory by lazy(LazyThreadSafetyMode.NONE) {
        val extractorsFactory = DefaultExtractorsFactory()
            .apply { setConstantBitrateSeekingEnabled(true) }
        ProgressiveMediaSource.Factory(DefaultDataSource.Factory(context), extractorsFactory)
    }

    /**
     * Reports the wish to play (playWhenReady), so this is already true while the player is still
     * buffering.
     */
    override val isPlaying: Boolean
        get() = player?.playWhenReady == true

    /**
     * Read directly, not through the scope, so it reflects only the queued commands that have
     * already run. It is false before the first setSource and after release.
     */
    override val isPrepared: Boolean
        get() = player != null && player?.playbackState != Player.STATE_IDLE

    /**
     * An existing player is reused, with its position reset and prepare called again. Only the
     * first call builds a player.
     */
    override fun setSource(uri: Uri) {
        Log.d("ExoAudioPlayer", "prepareTrack - ${uri.path}")
        doInPlayerScope {
            val mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri))
            // A local copy is needed because the mutable property cannot be smart-cast to
            // non-null.
            val player = player
            if (player != null) {
                player.setMediaSource(mediaSource, true)
                player.seekTo(0)
                player.prepare()
            } else {
                this.player = ExoPlayer.Builder(context).build().also {
                    it.prepare()
                    it.setMediaSource(mediaSource, true)
                }
            }
        }
    }

    override fun setLooping(looping: Boolean) {
        doInPlayerScope { player?.repeatMode = if (looping) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF }
    }

    override fun setVolume(volume: Float) {
        doInPlayerScope { player?.volume = volume }
    }

    override fun seekTo(position: Long) {
        doInPlayerScope { player?.seekTo(position) }
    }

    /**
     * Replaces any earlier listener and restarts polling. startUpdateJob cancels the previous job,
     * so only one poller runs.
     */
    override fun setPositionListener(listener: (position: Long) -> Unit) {
        this.listener = listener
        startUpdateJob()
    }

    /**
     * Does nothing if no player exists yet, that is, before any setSource.
     */
    override fun playFrom(loop: Boolean, position: Long) {
        Log.d("ExoAudioPlayer", "play")
        doInPlayerScope {
            player?.also {
                it.repeatMode = if (loop) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
                it.seekTo(position)
                it.play()
            }
        }
    }

    override fun pause() {
        Log.d("ExoAudioPlayer", "pause")
        doInPlayerScope { player?.pause() }
    }

    /**
     * stop moves the player to idle, so isPrepared turns false. pause leaves it prepared. Both
     * paths drop the media items.
     */
    override fun reset(stop: Boolean) {
        Log.d("ExoAudioPlayer", "reset(stop=$stop)")
        doInPlayerScope {
            player?.also {
                if (stop) {
                    it.stop()
                } else {
                    it.pause()
                }
                it.clearMediaItems()
            }
        }
    }

    /**
     * The listener is cleared first so the poller stops reporting. The scope running this block is
     * cancelled last, from inside its own coroutine.
     */
    override fun release() {
        Log.d("ExoAudioPlayer", "release")
        doInPlayerScope {
            clearProgressListener()
            updateJob?.cancel()
            updateJob = null
            player?.release()
            player = null
            scope?.cancel()
            scope = null
        }
    }

    /**
     * Recreates the scope if release had cleared it, so commands after release still run, and
     * setSource would build a fresh player.
     */
    private fun doInPlayerScope(block: () -> Unit) {
        if (scope == null) {
            scope = MainScope()
        }
        scope?.launch {
            block()
        }
    }

    fun clearProgressListener() {
        listener = null
    }

    // Polls the playback position in the background and reports it on the main thread
    private fun startUpdateJob() {
        updateJob?.cancel()
        // LAZY start followed by start() begins polling at once. Each 33 ms tick gives roughly 30
        // updates per second. The position is read on the main thread in a child coroutine, so
        // cancelling this job also drops pending reports.
        updateJob = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
            while (isActive) {
                listener?.apply {
                    launch(Dispatchers.Main) {
                        invoke(player?.currentPosition ?: 0L)
                    }
                }
                delay(33)
            }
        }.apply { start() }
    }

    companion object
}
