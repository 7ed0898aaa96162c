/*
 * Converts an RGB texture into packed YUV bytes on the GPU and reads them back into a caller's
 * buffer. Each RGBA pixel of an internal framebuffer holds four consecutive samples of one plane,
 * which the fragment shader computes from four horizontally adjacent texels. Three draws fill the
 * Y rows, then the U and V halves of the rows after them, and glReadPixels copies all packed rows
 * out. The constructor fixes every size for one input width and height, so a different size needs
 * a new instance.
 */
package app.mask.video;

import app.media.MediaResource;

import android.opengl.GLES20;
import android.util.Size;

import java.nio.ByteBuffer;

import gl.FrameBuffer;
import gl.GlUtils;

public class YuvConverter implements MediaResource {
    private final int program;
    private final int posLocation;
    private final int texCoordLocation;
    private final int texMatrixLocation;
    private final int vertexMatrixLocation;
    private final int baseMapLocation;
    private final int xUnitLocation;
    private final int coeffsLocation;

    private final Size packedSize;
    private final Size yPlaneSize;
    private final Size chromaSize;
    private final Size inputSize;
    /**
     * Read back as RGBA bytes, so the output buffer needs packedWidth*packedHeight*4 bytes: for
     * 320x240 that is 80*360*4 = 115200, one and a half times the padded luma size.
     */
    private final FrameBuffer packedTarget;
    private final int[] buffers;
    private final int vertexCount;

    private final static float[] VERTEX_COORDS = {
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            -1.0f,  1.0f, 0.0f,
            1.0f,  1.0f, 0.0f };

    /**
     * The quad's bottom corners get v = 1 and its top corners v = 0, so the packed image is
     * flipped vertically relative to the quad.
     */
    private final static float[] TEX_COORDS = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };

    /**
     * In the shader's dot product, the first three entries weight r, g and b, and the fourth is
     * added as an offset.
     */
    private final static float[] Y_COEFFS =  {  0.256788f, 0.504129f, 0.0979059f,  0.0627451f };
    private final static float[] U_COEFFS =  { -0.148223f, -0.290993f, 0.439216f,    0.501961f };
    private final static float[] V_COEFFS =  {  0.439216f, -0.367788f, -0.0714274f, 0.501961f };

    public YuvConverter(
            int width,
            int height
    ) {
        // yuv stride is aligned by 8
        packedSize = new Size((((width + 7) & ~7) / 4), (height + height / 2));
        // Y covers aligned width/4 pixels of four luma bytes each. Each chroma plane covers aligned
        // width/8 pixels at half height, so U and V sit side by side in the lower rows.
        yPlaneSize = new Size(packedSize.getWidth(), height);
        // For width 320 this gives 40x120 pixels, holding 160 chroma samples per row.
        chromaSize = new Size(packedSize.getWidth() / 2, height / 2);
        inputSize = new Size(width, height);
        packedTarget = FrameBuffer.create(packedSize.getWidth(), packedSize.getHeight());
        buffers = GlUtils.createVertexBuffers(VERTEX_COORDS, TEX_COORDS);
        program = GlUtils.createProgram(
                "   uniform mat4 uVertexMatrix;                     \n" +
                        "  uniform mat4 uTexMatrix;                        \n" +
                        "  attribute vec4 a_position;                      \n" +
                        "  attribute vec2 a_texCoord;                      \n" +
                        "  varying vec2 tc;                                \n" +
                        "  void main()                                     \n" +
                        "  {                                               \n" +
                        "     gl_Position = uVertexMatrix * a_position;    \n" +
                        "     vec4 texCoord = vec4(a_texCoord, 0.0, 1.0);  \n" +
                        "     tc = (uTexMatrix * texCoord).xy;             \n" +
                        "  }                                               \n",
                "precision mediump float;  \n" +
                        " uniform vec2 xUnit;    \n" +
                        " varying vec2 tc;       \n" +
                        " uniform vec4 coeffs;   \n" +
                        " uniform sampler2D s_baseMap;  \n" +
                        " void main() {\n" +
                        "  gl_FragColor.r = coeffs.a + dot(coeffs.rgb,\n" +
                        "      texture2D(s_baseMap, tc - 1.5 * xUnit).rgb);\n" +
                        "  gl_FragColor.g = coeffs.a + dot(coeffs.rgb,\n" +
                        "      texture2D(s_baseMap, tc - 0.5 * xUnit).rgb);\n" +
                        "  gl_FragColor.b = coeffs.a + dot(coeffs.rgb,\n" +
                        "      texture2D(s_baseMap, tc + 0.5 * xUnit).rgb);\n" +
                        "  gl_FragColor.a = coeffs.a + dot(coeffs.rgb,\n" +
                        "      texture2D(s_baseMap, tc + 1.5 * xUnit).rgb);\n" +
                        "}\n");
        // Locations are looked up once, so the shader source above must keep these names.
        posLocation = GLES20.glGetAttribLocation(program, "a_position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "a_texCoord");
        vertexMatrixLocation = GLES20.glGetUniformLocation(program, "uVertexMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
        baseMapLocation = GLES20.glGetUniformLocation(program, "s_baseMap");
        xUnitLocation = GLES20.glGetUniformLocation(program, "xUnit");
        coeffsLocation = GLES20.glGetUniformLocation(program, "coeffs");
        // Four vertices drawn as a triangle strip cover the viewport with one quad.
        vertexCount = VERTEX_COORDS.length / 3;
        GlUtils.checkGlError("YUVConverter.create");
    }

    /**
     * Needs a current GL context. Leaves framebuffer 0, no program and no array buffer bound, but
     * the viewport stays at the V region, so callers set their own before drawing.
     */
    void convert(int textureId, ByteBuffer outputBuffer, float[] vertexMatrix, float[] texMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        GLES20.glVertexAttribPointer(posLocation, 3, GLES20.GL_FLOAT, false, 12, 0);
        GLES20.glEnableVertexAttribArray(posLocation);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[1]);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 8, 0);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glUniformMatrix4fv(vertexMatrixLocation, 1, false, vertexMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);

        GlUtils.bindTexture(0, baseMapLocation,textureId,false);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, packedTarget.getFramebufferId());

        GLES20.glUniform4fv(coeffsLocation, 1, Y_COEFFS, 0);
        // xUnit is one input texel along the texture matrix's x axis. With the identity matrix and
        // width 320 it is (1/320, 0), so each fragment reads four neighbouring columns and the
        // 80-pixel Y viewport yields 320 bytes per row.
        GLES20.glUniform2f(xUnitLocation, texMatrix[0] / (float) inputSize.getWidth(), texMatrix[1] / (float) inputSize.getWidth());
        GLES20.glViewport(0, 0,
                yPlaneSize.getWidth(), yPlaneSize.getHeight());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

        GLES20.glUniform4fv(coeffsLocation, 1, U_COEFFS, 0);
        // Chroma steps two texels and uses a viewport half as wide and half as tall, so each
        // chroma plane is halved in both directions.
        GLES20.glUniform2f(xUnitLocation, texMatrix[0] * 2.0f / (float) inputSize.getWidth(), texMatrix[1] * 2.0f / (float) inputSize.getWidth());
        // U fills the left half of the rows after the Y rows, and V the right half.
        GLES20.glViewport(0, yPlaneSize.getHeight(),
                chromaSize.getWidth(), chromaSize.getHeight());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

        GLES20.glUniform4fv(coeffsLocation, 1, V_COEFFS, 0);
        GLES20.glUniform2f(xUnitLocation, texMatrix[0] * 2.0f / (float) inputSize.getWidth(), texMatrix[1] * 2.0f / (float) inputSize.getWidth());
        GLES20.glViewport(chromaSize.getWidth(), yPlaneSize.getHeight(),
                chromaSize.getWidth(), chromaSize.getHeight());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

        // Copies every packed row, Y first and then the chroma rows, in GL's bottom-to-top row
        // order.
        GLES20.glReadPixels(0, 0,
                packedSize.getWidth(), packedSize.getHeight(),
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                outputBuffer);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glDisableVertexAttribArray(posLocation);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glUseProgram(0);
        GlUtils.checkGlError("YUVConverter.convert");
    }


    @Override
    public void release() {
        // The instance holds deleted GL names afterwards, so convert must not be called again.
        packedTarget.release();
        GLES20.glDeleteProgram(program);
        GLES20.glDeleteBuffers(buffers.length, buffers, 0);
    }
}
