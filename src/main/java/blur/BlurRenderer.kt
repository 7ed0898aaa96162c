/*
 * Blurs a texture at reduced resolution and draws the result into a target framebuffer. Each pass
 * pair renders a horizontal and then a vertical BlurPass into offscreen framebuffers, each pair at
 * half the size of the one before, and every draw reads the texture written just before it. Blur
 * strength selects both the number of pairs and the kernel.
 */
package blur

import android.opengl.GLES20
import app.media.MediaResource
import kotlin.math.ceil
import kotlin.math.pow
import kotlin.math.roundToInt
import gl.FrameBuffer
import gl.GlUtils

class BlurRenderer(
    externalTexture: Boolean,
    private val width: Int,
    private val height: Int
) : MediaResource {
    /**
     * An external input gets two passes: the first reads the external texture, and the last reads
     * the 2D framebuffer textures. Otherwise, one 2D pass fills both roles.
     */
    private val passes: List<BlurPass> = listOfNotNull(if (externalTexture) BlurPass(externalTexture) else null, BlurPass(false))
    private val copier = Compositor(false)
    private val buffers = arrayOfNulls<FrameBuffer>(MAX_RADIUS * 2)
    private val texelSize = FloatArray(2)

    fun render(textureId: Int, targetFramebuffer: Int, blurPercent: Float, flipped: Boolean, vertexMatrix: FloatArray, textureMatrix: FloatArray) {
        val blurPasses = passCountFor(blurPercent)
        val kernelData = kernelFor(blurPercent) ?: return

        for (i in 0 until blurPasses * 2) {
            val buffer = getBuffer(i)
            GlUtils.bindFrameBuffer(buffer.framebufferId, buffer.width, buffer.height)

            val vertical = i % 2 != 0
            texelSize[0] = if (vertical) 0f else 1f / buffer.width
            texelSize[1] = if (vertical) 1f / buffer.height else 0f

            if (i == 0) {
                val pass = passes.first()

                pass.draw(
                    textureId,
                    texelSize,
                    kernelData.weights,
                    kernelData.offsets,
                    flipped,
                    vertexMatrix,
                    textureMatrix
                )
            } else {
                // Later passes use identity matrices and no flip, so only the first draw applies
                // the caller's orientation.
                val pass = passes.last()
                pass.draw(
                    getBuffer(i - 1).textureId,
                    texelSize,
                    kernelData.weights,
                    kernelData.offsets
                )
            }
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFramebuffer)
        GLES20.glViewport(0, 0, width, height)
        copier.draw(getBuffer(2 * blurPasses - 1).textureId)
    }

    fun getBuffer(idx: Int): FrameBuffer {
        val prev = buffers[idx]
        // Indices 0 and 1 are half size, 2 and 3 a quarter, and so on: for a width of 1080, index
        // 8 gets 1080 / 32 = 33.
        val divisor = 2.0.pow(idx / 2 + 1).toInt()
        val width = this.width / divisor
        val height = this.height / divisor

        if (prev == null || prev.width != width || prev.height != height) {
            prev?.release()
            buffers[idx] = FrameBuffer.create(width, height)
        }

        return requireNotNull(buffers[idx])
    }

    override fun release() {
        for (i in buffers.indices) {
            buffers[i]?.release()
            buffers[i] = null
        }

        for (pass in passes) {
            pass.release()
        }

        copier.release()
    }

    // One pass pair per started 20% of blur, capped at MAX_RADIUS
    private fun passCountFor(blurPercent: Float): Int {
        var i = 1
        var fraction = blurPercent

        while (true) {
            fraction -= 0.2f
            // The tolerance absorbs float rounding. For example, 0.6 yields 3 and 0.65 yields 4,
            // while 0 and 0.2 yield 1 and 1.0 yields 5.
            if (!(fraction > 0.01)) {
                return i.coerceAtMost(MAX_RADIUS)
            }
            i++
        }
    }

    private fun kernelFor(blurPercent: Float): GaussianKernel.KernelData? {
        // steps equals the final weight count, because a kernel of 4s - 1 taps keeps 2s one-sided
        // taps, which buildKernel merges into s pairs. For example, 0.5 gives 8 steps and 31 taps,
        // and keeping blurPercent within 0..1 keeps steps within the shader's 16 slots.
        val steps = (MAX_STEP_COUNT * blurPercent).roundToInt().coerceAtLeast(1)
        val kernelSize = GaussianKernel.kernelSizeFor(steps)

        if (!kernelCache.containsKey(kernelSize)) {
            val kernelData = GaussianKernel.buildKernel(kernelSize) ?: return null
            kernelCache[kernelSize] = kernelData
        }

        return kernelCache[kernelSize]
    }

    companion object {
        private const val MAX_STEP_COUNT = 16
        private val MAX_RADIUS = ceil(5f).toInt()
        /**
         * Shared by every renderer instance and keyed by kernel size, so each size is built only
         * once.
         */
        private val kernelCache = mutableMapOf<Int, GaussianKernel.KernelData>()
    }
}
