/*
 * Blurs bitmaps with RenderScript's intrinsic Gaussian blur. setup must run first: it creates the
 * blur script and a pair of input and output allocations sized from the buffer bitmap. Each blur
 * call copies the input in, runs the script and copies the result to the output bitmap. release
 * destroys everything, including the RenderScript context passed in.
 */
package app.blur

import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

@Suppress("DEPRECATION")
class RenderScriptBlurFilter(
    private val renderScript: RenderScript
) : BlurFilter {

    private var blurScript: ScriptIntrinsicBlur? = null
    private var inputAllocation: Allocation? = null
    private var outputAllocation: Allocation? = null

    override fun setup(buffer: Bitmap, radius: Float) {
        // U8_4 is four 8-bit channels per pixel, the layout of ARGB_8888 bitmaps.
        blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
        blurScript?.setRadius(radius)
        inputAllocation = Allocation.createFromBitmap(
            renderScript,
            buffer,
            Allocation.MipmapControl.MIPMAP_NONE,
            Allocation.USAGE_SCRIPT
        )
        // The output has the same type as the input, so the input and output bitmaps must match
        // the buffer's size and format.
        outputAllocation = Allocation.createTyped(renderScript, inputAllocation?.type)
    }

    override fun blur(input: Bitmap, output: Bitmap) {
        // Before setup, this returns without writing to the output.
        if (inputAllocation == null || outputAllocation == null) {
            return
        }

        inputAllocation!!.copyFrom(input)

        blurScript?.setInput(inputAllocation)

        blurScript?.forEach(outputAllocation)

        outputAllocation?.copyTo(output)
    }

    override fun release() {
        inputAllocation?.destroy()
        outputAllocation?.destroy()
        blurScript?.destroy()

        // The filter owns the RenderScript context, so after release neither this filter nor that
        // context can be used again.
        renderScript.destroy()
    }
}
