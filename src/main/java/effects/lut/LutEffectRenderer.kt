/*
 * Applies a 3D color lookup table to each frame through a GLES 3.0 shader. Construction rewinds
 * the packed LUT buffer, looks up the uniform locations and uploads the buffer as a texture.
 * Before each frame, setupRender binds that texture on unit 1 along with the scale and offset pair
 * and the current intensity. Intensity is set from outside through IntensityListener and takes
 * effect at the next setupRender. On release the base class is released first and then the LUT
 * texture is deleted.
 */
package effects.lut

import android.opengl.GLES20
import android.opengl.GLES30
import android.util.Size
import app.render.IntensityListener
import com.fenriro.sdk.core.effects.ShaderEffectRenderer
import com.fenriro.sdk.core.lut.LutUtils
import gl.GlUtils
import java.nio.ByteBuffer

internal class LutEffectRenderer(
    buffer: ByteBuffer,
    width: Int,
    height: Int,
    lutSide: Int,
    resolution: Size
) : ShaderEffectRenderer(VERTEX_SHADER, FRAGMENT_SHADER, resolution), IntensityListener {

    private var lutSamplerLocation = 0
    private var intensityLocation = 0
    private var lutScaleLocation = 0

    /**
     * This maps a color channel so that 0 lands on the center of the first texel and 1 on the
     * center of the last. For lutSide 33, scale is 32/33 ≈ 0.9697 and offset is 0.5/33 ≈ 0.0152,
     * so 0 maps to 0.0152 and 1 maps to ≈ 0.9848.
     */
    private val lutScale: Float = (lutSide - 1f) / lutSide
    private val lutOffset: Float = 0.5f / lutSide

    /**
     * An intensity of 1 outputs the fully mapped color, and 0 outputs the source color unchanged.
     */
    private var intensity = 1f

    private val lutTexture: Int

    override fun onIntensityChanged(value: Float) {
        // The value is stored without clamping and is read on the next setupRender call.
        intensity = value
    }

    init {
        // This puts the position back to 0 before the upload, because LutEffect hands the same
        // buffer to every renderer it creates.
        buffer.rewind()
        // The strings passed here must match the uniform names in FRAGMENT_SHADER, or these
        // lookups return -1.
        lutSamplerLocation = GLES20.glGetUniformLocation(mProgramHandle, "tex_lut")
        lutScaleLocation = GLES20.glGetUniformLocation(mProgramHandle, "lut_sa")
        intensityLocation = GLES20.glGetUniformLocation(mProgramHandle, "intensityPercent")
        // Like every GLES call here, this needs a current GL context on the calling thread.
        lutTexture = LutUtils.loadLUTTexture(buffer, width, height)
        GlUtils.checkGlError(" Load LUT ")
    }

    override fun setupRender(currentTimeMs: Float) {
        GLES20.glUniform2f(lutScaleLocation, lutScale, lutOffset)
        GLES20.glUniform1f(intensityLocation, intensity)
        // The LUT uses texture unit 1 so that unit 0 stays free for the iChannel0 source. The
        // sampler uniform below is set to 1 to match.
        GLES20.glActiveTexture(GLES30.GL_TEXTURE1)
        GLES20.glBindTexture(GLES30.GL_TEXTURE_3D, lutTexture)
        GLES20.glUniform1i(lutSamplerLocation, 1)
    }

    override fun release() {
        super.release()
        GLES20.glDeleteTextures(1, intArrayOf(lutTexture), 0)
    }

    /**
     * The fragment shader looks up the LUT with the source color in bgr order and swizzles the
     * result back with bgra. It then blends linearly, so intensity 0.25 gives 75% source plus 25%
     * mapped color.
     */
    companion object {
        private const val VERTEX_SHADER = """#version 300 es                             
in vec3 position;                   
in vec2 texCoord;                   
out vec2 texCoordVarying;           
void main()                         
{                                   
gl_Position = vec4(position, 1.0);  
texCoordVarying = texCoord;         
}                                   
"""

        /**
         * tex_lut- lut texture
         * iChannel0 - source color texture
         *
         * lut_sa - contains 2 value:
         *   x - scale factor  ((float(LUT_size) - 1.0) / float(LUT_size))
         *   y - offset factor (0.5 / float(LUT_size))
         */
        private const val FRAGMENT_SHADER = """#version 300 es                                                                   
precision mediump float;                                                          
precision lowp sampler3D;                                                         
                                                                                  
uniform sampler3D tex_lut;                                                        
uniform sampler2D iChannel0;                                                      
                                                                                  
uniform vec2 lut_sa;                                                              
in vec2 texCoordVarying;                                                          
layout(location = 0) out vec4 F;                                                  
uniform float intensityPercent;                                                   
                                                                                  
void main() {                                                                     
   vec4 srcColor = texture(iChannel0, texCoordVarying);                           
   vec3 srcColorCoord = srcColor.bgr * lut_sa.x + lut_sa.y;                       
   vec4 mappedColor = texture(tex_lut, srcColorCoord).bgra;                       
   F = srcColor * (1.0 - intensityPercent) + mappedColor * intensityPercent;      
}                                                                                 
"""
    }

}
