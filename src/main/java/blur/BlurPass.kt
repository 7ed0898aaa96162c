/*
 * Draws one separable Gaussian blur step along a single axis: a full-screen quad is rasterized,
 * and each fragment sums weighted pairs of samples placed symmetrically around its texture
 * coordinate. The GL program and three vertex buffers are built in the constructor, so a GL
 * context must be current there, and the same context must be current for draw and release. Each
 * draw binds the program, attributes and uniforms, issues the quad, then unbinds the program and
 * array buffer again. The caller chooses the axis through texelSize.
 */
package blur

import android.opengl.GLES20
import app.media.MediaResource
import gl.GlUtils

class BlurPass(private val externalTexture: Boolean) : MediaResource {
    /**
     * The extension line and sampler type switch with externalTexture, so one source serves both
     * external images and ordinary 2D textures. An offset of 0 makes both fetches land on the same
     * point, so that tap's weight counts twice.
     */
    private val fragmentSource =
        """
        ${if (externalTexture) "#extension GL_OES_EGL_image_external : require" else ""}
        precision mediump float;
    
        const int MAX_STEP_COUNT = 16;

        varying vec2 v_texCoord;

        uniform ${if (externalTexture) "samplerExternalOES" else "sampler2D"} s_baseMap;
    
        uniform vec2 u_texelSize;
        uniform int u_stepCount;
        uniform float u_weights[MAX_STEP_COUNT];
        uniform float u_offsets[MAX_STEP_COUNT];

        void main() {
            vec4 color = vec4(0.0);
            for(int i = 0; i < u_stepCount; i++) {
                vec2 offset = u_offsets[i] * u_texelSize;
                vec4 texColor = texture2D(s_baseMap, v_texCoord + offset) + texture2D(s_baseMap, v_texCoord - offset);
                color += u_weights[i] * texColor;
            }
            gl_FragColor = color;
        }
    """

    private val program = GlUtils.createProgram(
        """
            uniform mat4 u_textureMatrix;
            uniform mat4 u_vertexMatrix;
        
            attribute vec4 a_position;
            attribute vec2 a_texCoord;
        
            varying vec2 v_texCoord;
        
            void main() {
               gl_Position = u_vertexMatrix * a_position;
               vec4 texCoord = vec4(a_texCoord, 0.0, 1.0);
               v_texCoord = (u_textureMatrix * texCoord).xy;
            }
        """,
        fragmentSource
    )
    private val positionLocation = GLES20.glGetAttribLocation(program, "a_position")
    private val texCoordLocation = GLES20.glGetAttribLocation(program, "a_texCoord")
    private val baseMapLocation = GLES20.glGetUniformLocation(program, "s_baseMap")
    private val vertexMatrixLocation = GLES20.glGetUniformLocation(program, "u_vertexMatrix")
    private val textureMatrixLocation = GLES20.glGetUniformLocation(program, "u_textureMatrix")
    private val texelSizeLocation = GLES20.glGetUniformLocation(program, "u_texelSize")
    private val stepCountLocation = GLES20.glGetUniformLocation(program, "u_stepCount")
    private val weightsLocation = GLES20.glGetUniformLocation(program, "u_weights")
    private val offsetsLocation = GLES20.glGetUniformLocation(program, "u_offsets")
    /**
     * Slot 0 holds quad positions, slot 1 the default texture coordinates and slot 2 the flipped
     * ones; each draw picks slot 1 or 2.
     */
    private val buffers = IntArray(3).also {
        GLES20.glGenBuffers(3, it, 0)
        GlUtils.uploadBuffer(it[0], VERTICES)
        GlUtils.uploadBuffer(it[1], TEX_COORDS)
        GlUtils.uploadBuffer(it[2], FLIPPED_TEX_COORDS)
    }

    /**
     * weights.size sets u_stepCount and the count read from both arrays, so offsets needs at least
     * as many entries as weights, and the shader arrays hold 16. texelSize is one pixel step in
     * texture units and is normally zero on one axis: for example, (1/540, 0) blurs only
     * horizontally.
     */
    fun draw(
        texture: Int,
        texelSize: FloatArray,
        weights: FloatArray,
        offsets: FloatArray,
        flipped: Boolean = false,
        vertexMatrix: FloatArray = GlUtils.identityMatrix(),
        textureMatrix: FloatArray = GlUtils.identityMatrix()
    ) {
        GLES20.glUseProgram(program)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0])
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 3 * 4, 0)
        GLES20.glEnableVertexAttribArray(positionLocation)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, if (flipped) buffers[2] else buffers[1])
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, 0)
        GLES20.glEnableVertexAttribArray(texCoordLocation)
        GLES20.glUniformMatrix4fv(vertexMatrixLocation, 1, false, vertexMatrix, 0)
        GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, textureMatrix, 0)
        GlUtils.bindTexture(0, baseMapLocation, texture, externalTexture)
        GLES20.glUniform2fv(texelSizeLocation, 1, texelSize, 0)
        val size = weights.size
        GLES20.glUniform1i(stepCountLocation, size)
        GLES20.glUniform1fv(weightsLocation, size, weights, 0)
        GLES20.glUniform1fv(offsetsLocation, size, offsets, 0)
        // Four vertices drawn as a triangle strip cover the whole clip-space square given by
        // VERTICES.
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
        private val VERTICES = floatArrayOf(
            -1.0f, -1.0f, 0.0f,  // 0. left-bottom
            1.0f, -1.0f, 0.0f,  // 1. right-bottom
            -1.0f, 1.0f, 0.0f,  // 2. left-top
            1.0f, 1.0f, 0.0f   // 3. right-top
        )
        /**
         * Bottom vertices get v = 1 and top vertices get v = 0, which reverses the vertical axis
         * compared with FLIPPED_TEX_COORDS.
         */
        private val TEX_COORDS = floatArrayOf(
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
        )
        private val FLIPPED_TEX_COORDS = floatArrayOf(
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
        )
    }

}
