/*
 * All three draw overloads end in one pass.draw call. The shorter ones fill in no flip and
 * identity matrices, and the texture is always bound on unit 0.
 */
package blur

import app.media.MediaResource
import gl.GlUtils

/**
 * Copies a texture (2D, or the decoder's external texture) onto the bound framebuffer, optionally
 * flipped and through vertex and texture matrices.
 */
class Compositor(private val externalTexture: Boolean) : MediaResource {

    /**
     * The program is built at construction, so a Compositor must be made while a GL context is
     * current.
     */
    private val pass = TexturePass(
        TexturePass.samplerHeader(externalTexture) + """
        precision mediump float;
        varying vec2 v_texCoord;
        uniform ${TexturePass.samplerType(externalTexture)} s_baseMap;
        void main() {
            gl_FragColor = texture2D(s_baseMap, v_texCoord);
        }
        """
    )
    /**
     * Looked up once here rather than on each draw.
     */
    private val baseMapLocation = pass.uniform("s_baseMap")

    fun draw(textureId: Int) = draw(false, textureId)

    fun draw(flipped: Boolean, textureId: Int) =
        draw(flipped, textureId, GlUtils.identityMatrix(), GlUtils.identityMatrix())

    fun draw(flipped: Boolean, textureId: Int, vertexMatrix: FloatArray, textureMatrix: FloatArray) {
        pass.draw(flipped, vertexMatrix, textureMatrix) {
            GlUtils.bindTexture(0, baseMapLocation, textureId, externalTexture)
        }
    }

    override fun release() = pass.release()
}
