package blur

import app.media.MediaResource
import gl.GlUtils
import java.nio.FloatBuffer

/**
 * Draws one picture-in-picture source cut out by its shape mask: the colour comes from the
 * source texture (camera or decoder, 2D or external) and the alpha from the mask texture, so with
 * blending on the shape's outside stays clear. init builds the programs on the GL thread.
 */
class BlurDrawer : MediaResource {

    private var passes: Map<Boolean, TexturePass> = emptyMap()

    fun init() {
        passes = listOf(false, true).associateWith { external ->
            TexturePass(
                TexturePass.samplerHeader(external) + """
                precision mediump float;
                varying vec2 v_texCoord;
                varying vec2 v_quadCoord;
                uniform ${TexturePass.samplerType(external)} s_baseMap;
                uniform sampler2D s_mask;
                void main() {
                    vec4 color = texture2D(s_baseMap, v_texCoord);
                    gl_FragColor = vec4(color.rgb, color.a * texture2D(s_mask, v_quadCoord).a);
                }
                """
            )
        }
    }

    /**
     * The whole viewport; textureMatrix null means identity.
     */
    fun draw(external: Boolean, flipped: Boolean, textureId: Int, maskTextureId: Int, textureMatrix: FloatArray?) {
        drawPass(external, flipped, GlUtils.identityMatrix(), textureMatrix ?: GlUtils.identityMatrix(), null, textureId, maskTextureId)
    }

    /**
     * The source's quad (four xyz vertices) placed by mvpMatrix.
     */
    fun drawWithVertices(
        vertices: FloatBuffer,
        mvpMatrix: FloatArray,
        textureMatrix: FloatArray,
        external: Boolean,
        flipVertical: Boolean,
        textureId: Int,
        maskTextureId: Int
    ) {
        drawPass(external, flipVertical, mvpMatrix, textureMatrix, vertices, textureId, maskTextureId)
    }

    private fun drawPass(
        external: Boolean,
        flipped: Boolean,
        vertexMatrix: FloatArray,
        textureMatrix: FloatArray,
        vertices: FloatBuffer?,
        textureId: Int,
        maskTextureId: Int
    ) {
        val pass = passes.getValue(external)
        pass.draw(flipped, vertexMatrix, textureMatrix, vertices) {
            GlUtils.bindTexture(0, pass.uniform("s_baseMap"), textureId, external)
            GlUtils.bindTexture(1, pass.uniform("s_mask"), maskTextureId, false)
        }
    }

    override fun release() {
        passes.values.forEach { it.release() }
        passes = emptyMap()
    }
}
