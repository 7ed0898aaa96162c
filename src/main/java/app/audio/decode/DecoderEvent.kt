/*
 * Models what a decoder emits: an output buffer with its index and flags, a frame on a
 * SurfaceTexture with its lock, an error, end of stream, or a seek position, so consumers can
 * branch with an exhaustive when.
 */
package app.audio.decode

import android.graphics.SurfaceTexture
import com.fenriro.sdk.ve.media.DecodeParams
import com.fenriro.sdk.ve.media.SurfaceEvent
import java.nio.ByteBuffer

sealed class DecoderEvent {
    data class BufferEvent(
        val params: DecodeParams,
        val dataIndex: Int,
        val data: ByteBuffer,
        val presentationTimeUs: Long,
        val flags: Int,
    ) : DecoderEvent()

    data class TextureEvent(
        val texName: Int,
        val surface: SurfaceTexture,
        val lock: SurfaceEvent.SurfaceLock,
        val presentationTimeUs: Long,
        val params: DecodeParams
    ) : DecoderEvent()

    data class ErrorEvent(val exception: Exception) : DecoderEvent()

    object EndOfStreamEvent : DecoderEvent()

    data class SeekEvent(val seekPositionUs: Long) : DecoderEvent()
}
