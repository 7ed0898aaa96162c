package com.fenriro.sdk.ve.media

interface VideoPlayer {

    fun prepare()

    fun setVolume(volume: Int)

    fun clear()

    /**
     * Reports how playback stopped: finished, failed or paused.
     */
    fun play(): PlayState

    fun seekTo(position: Long)

    enum class PlayState {
        /**
         * Video frames playing has been finished
         */
        FINISHED,

        /**
         * Failure occurred during video playing
         */
        FAILED,

        /**
         * The player is paused
         */
        PAUSED
    }
}
