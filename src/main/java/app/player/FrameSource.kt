/*
 * Accepts video frames, either buffer-backed with texture ids or a single texture id, each
 * carrying its decode parameters, until release is called.
 */
package app.player

import com.fenriro.sdk.ve.media.DecodeParams
import java.nio.ByteBuffer

interface FrameSource {
	sealed class Frame(val params: DecodeParams) {
		class BufferFrame(
			val textures: IntArray,
			val data: ByteBuffer,
			params: DecodeParams
		) : Frame(params)

		class TextureFrame(val texture: Int, params: DecodeParams) : Frame(params)
	}

	fun queue(frame: Frame?)
	fun release()
}
