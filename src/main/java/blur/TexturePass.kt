package blur

import android.opengl.GLES20
import app.media.MediaResource
import gl.GlUtils
import java.nio.FloatBuffer

/**
 * One textured-quad program: the quad (or the caller's vertices) goes through u_vertexMatrix and its
 * texture coordinates through u_textureMatrix; the fragment shader reads v_texCoord (v_quadCoord is the untransformed quad position). The compositing,
 * masking, LUT and YUV passes of this package draw with it. Needs a current GL context.
 */
internal class TexturePass(fragmentSource: String) : MediaResource {

    private val program = GlUtils.createProgram(
        """
            uniform mat4 u_vertexMatrix;
            uniform mat4 u_textureMatrix;
            uniform float u_flipY;
            attribute vec4 a_position;
            attribute vec2 a_texCoord;
            varying vec2 v_texCoord;
            varying vec2 v_quadCoord;

            void main() {
               gl_Position = u_vertexMatrix * a_position;
               // The flipped coordinates turned upright again, so the mask keeps the quad's orientation.
               v_quadCoord = vec2(a_texCoord.x, abs(u_flipY - a_texCoord.y));
               v_texCoord = (u_textureMatrix * vec4(a_texCoord, 0.0, 1.0)).xy;
            }
        """,
        fragmentSource
    )
    private val positionLocation = GLES20.glGetAttribLocation(program, "a_position")
    private val texCoordLocation = GLES20.glGetAttribLocation(program, "a_texCoord")
    private val vertexMatrixLocation = GLES20.glGetUniformLocation(program, "u_vertexMatrix")
    private val textureMatrixLocation = GLES20.glGetUniformLocation(program, "u_textureMatrix")
    private val flipYLocation = GLES20.glGetUniformLocation(program, "u_flipY")

    // Slot 0 holds the full-viewport quad, slots 1 and 2 the upright and flipped texture coordinates.
    private val buffers = GlUtils.createVertexBuffers(VERTICES, TEX_COORDS, FLIPPED_TEX_COORDS)

    fun uniform(name: String): Int = GLES20.glGetUniformLocation(program, name)

    /**
     * Draws a triangle strip of four vertices: the full quad, or the caller's xyz vertices. bind sets
     * the pass's textures and uniforms while the program is in use.
     */
    fun draw(
        flipped: Boolean,
        vertexMatrix: FloatArray,
        textureMatrix: FloatArray,
        vertices: FloatBuffer? = null,
        bind: () -> Unit
    ) {
        GLES20.glUseProgram(program)
        if (vertices != null) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
            vertices.position(0)
            GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 3 * 4, vertices)
        } else {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0])
            GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 3 * 4, 0)
        }
        GLES20.glEnableVertexAttribArray(positionLocation)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, if (flipped) buffers[2] else buffers[1])
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, 0)
        GLES20.glEnableVertexAttribArray(texCoordLocation)
        GLES20.glUniformMatrix4fv(vertexMatrixLocation, 1, false, vertexMatrix, 0)
        GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, textureMatrix, 0)
        GLES20.glUniform1f(flipYLocation, if (flipped) 1f else 0f)
        bind()
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(positionLocation)
        GLES20.glDisableVertexAttribArray(texCoordLocation)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glUseProgram(0)
    }

    override fun release() {
        GLES20.glDeleteProgram(program)
        GLES20.glDeleteBuffers(buffers.size, buffers, 0)
    }

    companion object {
        private val VERTICES = floatArrayOf(-1f, -1f, 0f, 1f, -1f, 0f, -1f, 1f, 0f, 1f, 1f, 0f)
        private val TEX_COORDS = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
        private val FLIPPED_TEX_COORDS = floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)

        fun samplerHeader(external: Boolean): String =
            if (external) "#extension GL_OES_EGL_image_external : require\n" else ""

        fun samplerType(external: Boolean): String = if (external) "samplerExternalOES" else "sampler2D"
    }
}
