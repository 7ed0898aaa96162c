/*
 * Audio stage contract: samples are pushed in, seekTo repositions, flush returns pending output,
 * release ends use.
 */
package com.fenriro.sdk.ve.media

import app.media.AudioSample
import app.media2.Rational

interface AudioChain {

    val bufferQueue: BufferQueue

    val isFinished: Boolean

    fun push(sample: AudioSample)

    fun seekTo(time: Rational?)

    fun flush(): List<AudioSample>

    fun release()
}
