package app.video.blur

import android.opengl.GLES20
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.RenderableEffect
import effect.timed.TimedEffect
import effect.timed.TimedRange

/**
 * One timed effect as EffectsDrawer draws it: the effect, its cached renderer and the time range
 * copied from the timed effect. The kind is the effect's type (0 LUT, 1 visual, 2/7 placed
 * pictures, 4 mask, 5 watermark, 8 transition).
 */
class BlurLayer(
    val effect: RenderableEffect,
    val renderer: EffectRenderer,
    timedEffect: TimedEffect<*>,
    private val renderParams: RenderParamsProvider
) : TimedRange(
    timedEffect.startWindow,
    timedEffect.startTime,
    timedEffect.startTotal,
    timedEffect.endWindow,
    timedEffect.endTime,
    timedEffect.endTotal
) {
    val kind: Int
        get() = effect.type

    /**
     * Renders sourceTexture through the effect at positionSec since the layer's start. A target of
     * 0 draws into the framebuffer that is bound (blended layers); the last argument goes to the
     * renderer's second time value.
     */
    fun drawTo(sourceTexture: Int, targetFramebuffer: Int, positionSec: Float, contrast: Float) {
        if (targetFramebuffer != 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFramebuffer)
        }
        renderer.render(sourceTexture, 0, renderParams.buffer, positionSec, contrast)
    }
}
