/*
 * Each draw first calls loadLut, which compares the path last set by setLutPath with the one
 * already uploaded and swaps the LUT texture only when they differ. With no texture, the frame
 * goes through the plain Compositor copy; otherwise it goes through the LUT pass, with tile side,
 * tiles per row, picture size and intensity set as uniforms. Only draw, loadLut and release touch
 * the fields other than lutPath and intensity.
 */
package blur

import android.graphics.BitmapFactory
import android.opengl.GLES20
import app.media.MediaResource
import com.fenriro.sdk.core.lut.LutUtils
import gl.GlUtils

/**
 * The camera's colour filter: maps each pixel through a LUT picture (a strip or a square of
 * tiles, one tile per blue step) and mixes the result with the source by intensity. Without a LUT
 * the frame is copied unchanged. setLutPath may come from any thread; the picture is loaded on the
 * GL thread at the next draw.
 */
class ColorEffectRenderer : MediaResource {

    /**
     * Built at construction, so the object must be made where a GL context is current. For
     * example, a 512x512 picture of 64-pixel tiles has 8 tiles per row, and blue 0.5 gives 31.5,
     * so slices 31 and 32 (tiles (7,3) and (0,4)) are read and mixed half and half.
     */
    private val passes = listOf(false, true).associateWith { external ->
        TexturePass(
            TexturePass.samplerHeader(external) + """
            precision mediump float;
            varying vec2 v_texCoord;
            uniform ${TexturePass.samplerType(external)} s_baseMap;
            uniform sampler2D s_lut;
            uniform float u_side;
            uniform float u_tiles;
            uniform vec2 u_lutSize;
            uniform float u_intensity;

            vec2 lutCoord(float slice, vec3 c) {
                vec2 tile = vec2(mod(slice, u_tiles), floor(slice / u_tiles));
                return (tile * u_side + c.rg * (u_side - 1.0) + 0.5) / u_lutSize;
            }

            void main() {
                vec4 src = texture2D(s_baseMap, v_texCoord);
                float blue = src.b * (u_side - 1.0);
                vec4 low = texture2D(s_lut, lutCoord(floor(blue), src.rgb));
                vec4 high = texture2D(s_lut, lutCoord(ceil(blue), src.rgb));
                vec3 mapped = mix(low.rgb, high.rgb, fract(blue));
                gl_FragColor = vec4(mix(src.rgb, mapped, u_intensity), src.a);
            }
            """
        )
    }
    /**
     * Used while no LUT is loaded, one per sampler kind like the LUT passes.
     */
    private val copy = mapOf(false to Compositor(false), true to Compositor(true))

    /**
     * Written by setLutPath from any thread; draw reads it once per frame through loadLut.
     */
    @Volatile
    private var lutPath: String? = null
    /**
     * The path the current lutTexture came from; null means nothing was requested.
     */
    private var loadedPath: String? = null
    private var lutTexture = 0
    private var side = 0
    private var lutWidth = 0
    private var lutHeight = 0

    @Volatile
    private var intensity = 1f

    fun setLutPath(path: String?) {
        lutPath = path
    }

    fun setIntensity(intensity: Float) {
        this.intensity = intensity
    }

    fun draw(external: Boolean, textureId: Int) {
        loadLut()
        if (lutTexture == 0) {
            copy.getValue(external).draw(textureId)
            return
        }
        val pass = passes.getValue(external)
        pass.draw(false, GlUtils.identityMatrix(), GlUtils.identityMatrix()) {
            GlUtils.bindTexture(0, pass.uniform("s_baseMap"), textureId, external)
            GlUtils.bindTexture(1, pass.uniform("s_lut"), lutTexture, false)
            GLES20.glUniform1f(pass.uniform("u_side"), side.toFloat())
            GLES20.glUniform1f(pass.uniform("u_tiles"), (lutWidth / side).toFloat())
            GLES20.glUniform2f(pass.uniform("u_lutSize"), lutWidth.toFloat(), lutHeight.toFloat())
            GLES20.glUniform1f(pass.uniform("u_intensity"), intensity)
        }
    }

    private fun loadLut() {
        val path = lutPath
        if (path == loadedPath) return
        // Set before decoding, so a file that fails to decode or gives a side of 0 is not tried
        // again until the path changes.
        loadedPath = path
        if (lutTexture != 0) GlUtils.deleteTexture(lutTexture)
        lutTexture = 0
        val bitmap = path?.let { BitmapFactory.decodeFile(it) } ?: return
        side = LutUtils.a(bitmap.width, bitmap.height)
        if (side == 0) return
        lutWidth = bitmap.width
        lutHeight = bitmap.height
        lutTexture = GlUtils.loadTexture(bitmap)
    }

    override fun release() {
        passes.values.forEach { it.release() }
        copy.values.forEach { it.release() }
        if (lutTexture != 0) GlUtils.deleteTexture(lutTexture)
        lutTexture = 0
        // Cleared so that a later draw with the same lutPath loads the picture again.
        loadedPath = null
    }
}
