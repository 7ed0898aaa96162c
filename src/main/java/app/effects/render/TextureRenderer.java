/*
 * Provides the shared GL path for drawing one 2D texture on a quad. The constructor compiles a
 * pass-through shader, uploads four texture coordinates to a buffer, looks up attribute and
 * uniform locations, and builds a pixel-space orthographic projection. render sets this state,
 * lets the subclass bind its texture, draws, then resets the bindings. All GL calls need a context
 * current on the calling thread.
 */
package app.effects.render;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Size;

import com.fenriro.sdk.core.effects.EffectRenderer;

import java.nio.FloatBuffer;

import gl.GlUtils;

abstract class TextureRenderer implements EffectRenderer {
    /**
     * Texture corners in triangle-strip order (0,0), (1,0), (0,1), (1,1); the quad passed to
     * render must list its positions in the same corner order, or the image comes out mirrored.
     */
    private static final float[] TEX_COORDS = new float[]{
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 1.0f, 1.0f, 1.0f
    };

    private final float[] identityMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];

    private final Size size;
    private final int program;
    private final int vertexBuffer;

    private final int aPositionLocation;
    private final int aTexCoordLocation;
    private final int sBaseMapLocation;
    private final int uMvpMatrixLocation;
    private final int uTexMatrixLocation;

    TextureRenderer(Size size) {
        this.size = size;

        final String vertexShader = "" +
                "   uniform mat4 u_MVPMatrix;                                   \n" +
                "  uniform mat4 uTexMatrix;                                    \n" +
                "  attribute vec2 a_position;                                  \n" +
                "  attribute vec2 a_texCoord;                                  \n" +
                "  varying vec2 v_texCoord;                                    \n" +
                "  void main()                                                 \n" +
                "  {                                                           \n" +
                "     gl_Position = u_MVPMatrix * vec4(a_position, 0.0, 1.0);  \n" +
                "     vec4 texCoord = vec4(a_texCoord, 0.0, 1.0);              \n" +
                "     v_texCoord = (uTexMatrix * texCoord).xy;                 \n" +
                "  }                                                           \n";

        final String fragmentShader = "" +
                "   precision mediump float;                            \n" +
                "  varying vec2 v_texCoord;                            \n" +
                "  uniform sampler2D s_baseMap;                        \n" +
                "  void main()                                         \n" +
                "  {                                                   \n" +
                "     gl_FragColor = texture2D(s_baseMap, v_texCoord); \n" +
                "  }                                                   \n";

        program = GlUtils.createProgram(vertexShader, fragmentShader);
        vertexBuffer = GlUtils.createVertexBuffers(TEX_COORDS)[0];

        aPositionLocation = GLES20.glGetAttribLocation(program, "a_position");
        aTexCoordLocation = GLES20.glGetAttribLocation(program, "a_texCoord");
        sBaseMapLocation = GLES20.glGetUniformLocation(program, "s_baseMap");
        uMvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        uTexMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");

        Matrix.setIdentityM(identityMatrix, 0);
        // Maps x from 0 to width and y from 0 to height onto clip space, so quad positions are in
        // pixels of the constructor size; for 1080 by 1920, the point (540, 960) lands at (0, 0).
        Matrix.orthoM(projectionMatrix, 0, 0, size.getWidth(), 0, size.getHeight(),
                -1, 1);
    }

    /**
     * render calls this with the sampler location after the program, attributes and matrices are
     * set and just before drawing.
     */
    protected abstract void bindTexture(int location, float progress, float timeSec);

    @Override
    public void release() {
        GLES20.glDeleteProgram(program);

        final int[] arr = {vertexBuffer};
        GLES20.glDeleteBuffers(1, arr, 0);
    }

    @Override
    public final void render(int width, int height, FloatBuffer quad, float progress, float timeSec) {
        // With no quad, nothing is drawn and no GL state is changed.
        if (quad == null) {
            return;
        }

        GLES20.glUseProgram(program);
        // The 8-byte stride is two floats per vertex. Positions come from client memory, so this
        // is set before vertexBuffer is bound, because a bound ARRAY_BUFFER turns the pointer into
        // an offset.
        GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, 8, quad);
        GLES20.glEnableVertexAttribArray(aPositionLocation);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // With vertexBuffer bound, the final 0 is a byte offset into it.
        GLES20.glVertexAttribPointer(aTexCoordLocation, 2, GLES20.GL_FLOAT, false, 8, 0);
        GLES20.glEnableVertexAttribArray(aTexCoordLocation);

        GLES20.glUniformMatrix4fv(uMvpMatrixLocation, 1, false, projectionMatrix, 0);
        GLES20.glUniformMatrix4fv(uTexMatrixLocation, 1, false, identityMatrix, 0);

        bindTexture(sBaseMapLocation, progress, timeSec);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(aPositionLocation);
        GLES20.glDisableVertexAttribArray(aTexCoordLocation);
        // Unbinding leaves ARRAY_BUFFER at 0, so the next client-memory position pointer is read
        // correctly.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glUseProgram(0);
    }
}
