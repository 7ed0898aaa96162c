package blur

import android.media.MediaCodecInfo
import android.opengl.GLES20
import app.media.MediaResource
import gl.GlUtils

/**
 * Turns a decoded YUV 4:2:0 frame uploaded as plane textures into RGB on the bound framebuffer:
 * three planes (Y, U, V) for the planar format, two (Y, interleaved UV as luminance-alpha) for the
 * semi-planar ones. BT.601 video range.
 */
class FrameBlender : MediaResource {

    private val planar = TexturePass(fragment("texture2D(s_u, v_texCoord).r", "texture2D(s_v, v_texCoord).r"))
    private val semiPlanar = TexturePass(fragment("texture2D(s_u, v_texCoord).r", "texture2D(s_u, v_texCoord).a"))

    fun blend(colorFormat: Int, flipped: Boolean, planes: IntArray, vertexMatrix: FloatArray, textureMatrix: FloatArray) {
        val pass = if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) planar else semiPlanar
        pass.draw(flipped, vertexMatrix, textureMatrix) {
            GlUtils.bindTexture(0, pass.uniform("s_y"), planes[0], false)
            GlUtils.bindTexture(1, pass.uniform("s_u"), planes[1], false)
            if (planes.size > 2) GlUtils.bindTexture(2, pass.uniform("s_v"), planes[2], false)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        }
    }

    override fun release() {
        planar.release()
        semiPlanar.release()
    }

    private companion object {
        fun fragment(u: String, v: String) = """
        precision mediump float;
        varying vec2 v_texCoord;
        uniform sampler2D s_y;
        uniform sampler2D s_u;
        uniform sampler2D s_v;
        void main() {
            float y = 1.164 * (texture2D(s_y, v_texCoord).r - 0.0625);
            float u = $u - 0.5;
            float v = $v - 0.5;
            gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);
        }
        """
    }
}
