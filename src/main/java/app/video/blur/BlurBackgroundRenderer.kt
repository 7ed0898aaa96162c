/*
 * Renders one video frame into an output texture: it binds the output framebuffer, optionally
 * paints a blurred background, then composites the frame on top. The blur runs only for
 * centre-inside scaling with a blur background, and the blur renderer is created on first use.
 */
package app.video.blur

import app.media.MediaResource
import blur.BlurRenderer
import blur.Compositor
import com.fenriro.sdk.ve.data.VideoBackgroundType
import com.fenriro.sdk.ve.data.VideoScaleType
import com.fenriro.sdk.ve.media.DecodeParams
import gl.GlUtils

class BlurBackgroundRenderer(private val externalTexture: Boolean, private val drawWidth: Int, private val drawHeight: Int) :
    MediaResource {

    private val textureRenderer: Compositor =
        Compositor(externalTexture)
    /**
     * The delegate is held separately so that release can check isInitialized without creating a
     * renderer.
     */
    private val blurRendererDelegate = lazy(LazyThreadSafetyMode.NONE) {
        BlurRenderer(externalTexture, drawWidth, drawHeight)
    }
    private val blurRenderer by blurRendererDelegate

    private fun applyBlurBackground(
        inTexture: Int,
        outTexture: Int,
        externalSampler: Boolean,
        params: DecodeParams
    ) {
        params.drawParams.scaleType.let { scaleType ->
            if (scaleType is VideoScaleType.CenterInside) {
                scaleType.backgroundType.let { backgroundType ->
                    if (backgroundType is VideoBackgroundType.Blur) {
                        // The blur percent comes from the background type, and the crop matrices
                        // are passed through unchanged.
                        blurRenderer.render(
                            inTexture,
                            outTexture,
                            backgroundType.percent,
                            externalSampler,
                            params.cropMatrix,
                            params.cropTextureMatrix
                        )
                    }
                }
            }
        }
    }

    fun render(
        inTexture: Int,
        outTexture: Int,
        externalSampler: Boolean,
        params: DecodeParams
    ) {
        // Binding first makes the blur and the frame land in the same target, with the frame drawn
        // second over the blur.
        GlUtils.bindFrameBuffer(outTexture, drawWidth, drawHeight)
        applyBlurBackground(inTexture, outTexture, externalSampler, params)

        textureRenderer.draw(
            externalSampler,
            inTexture,
            params.frameMatrix,
            params.textureMatrix
        )

    }


    override fun release() {
        textureRenderer.release()
        // The blur renderer is released only when something has created it.
        if (blurRendererDelegate.isInitialized()) {
            blurRenderer.release()
        }
    }
}
