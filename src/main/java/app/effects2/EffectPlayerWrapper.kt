/*
 * Adapts an SDK EffectPlayer to the RenderEngine interface, forwarding most calls directly and
 * converting parameter types through PlayerFactory. Effect-level work goes through the player's
 * effect manager, which is fetched again on each use. Loading with a listener, prepare and
 * clearEffects all remove this class's previous activation listener first, so at most one of its
 * listeners stays registered. Touches reach the player's input manager through
 * TouchInputForwarder, and effect sound is muted at construction.
 */
package app.effects2

import android.net.Uri
import android.view.View
import app.render.EventListener
import app.render.EffectConfigParser
import app.render.RenderEngine
import com.fenriro.sdk.Recycler
import com.fenriro.sdk.core.effects.ArEffectInfo
import com.fenriro.sdk.core.params.FullImageDataParams
import com.fenriro.sdk.effect_player.EffectActivatedListener
import com.fenriro.sdk.effect_player.EffectInfo
import com.fenriro.sdk.effect_player.EffectManager
import com.fenriro.sdk.effect_player.EffectPlayer
import com.fenriro.sdk.effect_player.a_2
import effect.text.FrameCallback
import effect.text.FrameParamsSink
import effect.text.SyncMode
import effect.text.TextOnMaskInfo
import effect.text.toJson
import java.nio.ByteBuffer

class EffectPlayerWrapper(
    private val player: EffectPlayer,
    private val configParser: EffectConfigParser
) : RenderEngine {

    /**
     * Holds the last listener added by loadEffectWithListener, so that a later load, prepare or
     * clearEffects can remove it from the effect manager.
     */
    private var activatedListener: EffectActivatedListener? = null
    private val inputManager = TouchInputForwarder(player.inputManager)
    override val touchListener: View.OnTouchListener? by lazy(mode = LazyThreadSafetyMode.NONE) {
        TouchInputListener(inputManager)
    }

    /**
     * This is not cached: every access asks the player again and throws IllegalStateException if
     * it returns null. Because init reads it, a player without a manager fails construction.
     */
    private val effectManager: EffectManager
        get() = player.effectManager() ?: error("Effect manager must not be null")

    init {
        effectManager.setEffectVolume(0f)
    }

    override fun readFullImage(
        fullImageDataParams: FullImageDataParams,
        pixelFormatType: FrameCallback,
        processImageParams: FrameParamsSink
    ): ByteBuffer {
        // Converts the image, the pixel format and the process parameters, then returns the data
        // buffer of the processed result.
        return player.processImage(
            PlayerFactory.convertFullImage(fullImageDataParams),
            PlayerFactory.convertPixelFormat(pixelFormatType),
            PlayerFactory.convertProcessImageParams(processImageParams)
        ).data
    }

    override fun prepare() {
        // Removes the listener before loading, and uses load rather than the loadAsync that
        // clearEffects uses.
        removeActivatedListener()
        effectManager.load("")
    }

    override fun loadEffect(path: String) {
        effectManager.load(path)
    }

    override fun setImageData(fullImageDataParams: FullImageDataParams) {
        player.pushFrame(PlayerFactory.convertFullImage(fullImageDataParams))
    }

    override fun unloadEffect(code: String) {
        // Evaluates the given string as JavaScript in the current effect, and does nothing when no
        // effect is current.
        effectManager.current()?.evalJs(code, null)
    }

    override fun loadEffectWithListener(path: String, listener: EventListener?) {
        // The old listener is removed before the new one is added, and the new one is registered
        // before loadAsync starts. A null listener only removes the old one.
        removeActivatedListener()
        if (listener != null) {
            val effectActivatedListener = EffectActivatedListener(listener::onEffectActivated)
            activatedListener = effectActivatedListener
            effectManager.addEffectActivatedListener(effectActivatedListener)
        }
        effectManager.loadAsync(path)
    }

    override fun clearEffects() {
        removeActivatedListener()
        effectManager.loadAsync("")
    }

    override fun createEffect(path: String): ArEffectInfo {
        // The two flags come from the EffectInfo for the path, and the record duration comes from
        // the config parser, with the path parsed as a Uri.
        val info: EffectInfo = a_2.a(path)
        val usesSegmentation = info.usesBgSeparation
        val usesTouches = info.usesTouches
        return ArEffectInfo(
            path,
            usesSegmentation,
            usesTouches,
            effectDuration = configParser.getRecordDuration(Uri.parse(path)),
        )
    }

    override fun processFullImage(fullImageDataParams: FullImageDataParams, timestamp: Long) {
        // The timestamp is passed as the frame number.
        player.pushFrameWithNumber(PlayerFactory.convertFullImage(fullImageDataParams), timestamp)
    }

    override fun readPixels(width: Int, height: Int): ByteBuffer? = null

    override fun setDeviceConfig(textOnMaskInfo: TextOnMaskInfo) {
        // Sends the info as JSON to the effect's setTextOnMask method, and is skipped when no
        // effect is current.
        effectManager.current()?.callJsMethod("setTextOnMask", textOnMaskInfo.toJson())
    }

    override fun setFrameConfig(consistencyMode: SyncMode) {
        player.setRenderConsistencyMode(PlayerFactory.toConsistencyMode(consistencyMode))
    }

    override fun destroy() {
        Recycler.recycle(player)
    }

    override fun draw(): Long {
        return player.draw()
    }

    override fun captureBlit(width: Int, height: Int) {
        player.captureBlit(width, height)
    }

    override fun playbackPause() {
        player.playbackPause()
    }

    override fun playbackPlay() {
        player.playbackPlay()
    }

    override fun playbackStop() {
        player.playbackStop()
    }

    override fun setEffectSize(width: Int, height: Int) {
        effectManager.setEffectSize(width, height)
    }

    override fun setExternalCameraTexture(textureId: Int, width: Int, height: Int) {
        player.setExternalCameraTexture(textureId, width, height)
    }

    override fun setUseExtCamTex(useExtCamTex: Boolean) {
        player.setUseExtCamTex(useExtCamTex)
    }

    override fun surfaceChanged(width: Int, height: Int) {
        player.surfaceChanged(width, height)
    }

    override fun surfaceCreated(width: Int, height: Int) {
        player.surfaceCreated(width, height)
    }

    override fun surfaceDestroyed() {
        player.surfaceDestroyed()
    }

    private fun removeActivatedListener() {
        activatedListener?.let { effectManager.removeEffectActivatedListener(it) }
    }

    companion object
}
