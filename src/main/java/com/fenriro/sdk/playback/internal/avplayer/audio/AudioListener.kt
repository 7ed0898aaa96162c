package com.fenriro.sdk.playback.internal.avplayer.audio

import app.media2.Rational
import recording.AudioSamplesHolder
import java.util.concurrent.CountDownLatch

internal interface AudioListener {
    fun start()
    fun write(holder: AudioSamplesHolder)
    fun flush()
    fun stop(latch: CountDownLatch)
    fun awaitPosition(): Rational
    fun position(): Rational
}
