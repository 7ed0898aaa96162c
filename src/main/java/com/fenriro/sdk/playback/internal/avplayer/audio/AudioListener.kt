package com.fenriro.sdk.playback.internal.avplayer.audio

import app.media2.Rational
import app.media.AudioSample
import java.util.concurrent.CountDownLatch

internal interface AudioListener {
    fun start()
    fun write(holder: AudioSample)
    fun flush()
    fun stop(latch: CountDownLatch)
    fun awaitPosition(): Rational
    fun position(): Rational
}
