/*
 * Contract for an effect rendering engine. It takes full image data and external camera textures
 * as input, loads and unloads effects by path, is told about its surface's lifecycle, reads pixels
 * back into ByteBuffers and controls playback.
 */
package app.render

import android.view.View
import com.fenriro.sdk.core.effects.ArEffectInfo
import com.fenriro.sdk.core.params.FullImageDataParams
import effect.text.FrameCallback
import effect.text.FrameParamsSink
import effect.text.SyncMode
import effect.text.TextOnMaskInfo
import java.nio.ByteBuffer

interface RenderEngine {
    fun processFullImage(fullImageData: FullImageDataParams, bitmapDurationMs: Long)
    fun readFullImage(
        fullImageData: FullImageDataParams,
        pixelFormat: FrameCallback,
        params: FrameParamsSink
    ): ByteBuffer

    /**
     * Nullable, so an engine may offer no touch listener to attach to a View.
     */
    val touchListener: View.OnTouchListener?

    fun setDeviceConfig(config: TextOnMaskInfo)
    fun setFrameConfig(config: SyncMode)

    /**
     * Together with setExternalCameraTexture, this switches rendering to an external camera
     * texture given by id, width and height.
     */
    fun setUseExtCamTex(use: Boolean)
    fun setExternalCameraTexture(id: Int, width: Int, height: Int)

    fun setImageData(fullImageData: FullImageDataParams)

    fun setEffectSize(width: Int, height: Int)

    fun prepare()

    fun loadEffect(imagePath: String)

    fun unloadEffect(imagePath: String)

    /**
     * The listener is nullable, so an effect can be loaded without an activation callback.
     */
    fun loadEffectWithListener(effectPath: String, listener: EventListener?)

    fun clearEffects()

    /**
     * May return null, so callers must handle the case where no pixel buffer comes back.
     */
    fun readPixels(width: Int, height: Int): ByteBuffer?

    fun captureBlit(width: Int, height: Int)

    fun createEffect(effectPath: String): ArEffectInfo

    /**
     * Surface lifecycle callbacks; created and changed pass the current width and height.
     */
    fun surfaceCreated(width: Int, height: Int)

    fun surfaceChanged(width: Int, height: Int)

    fun surfaceDestroyed()

    fun draw(): Long

    fun destroy()

    fun playbackPlay()

    fun playbackPause()

    fun playbackStop()

}
