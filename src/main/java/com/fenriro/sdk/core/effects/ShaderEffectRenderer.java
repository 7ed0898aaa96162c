/*
 * Base class for full-screen shader effects. The constructor compiles the given shaders into a
 * program, uploads a four-vertex quad and its UVs into two vertex buffers, and looks up the
 * attribute and uniform locations by name, so it needs a current GL context. render binds those
 * buffers, sets iTime, iResolution and the input texture on unit 0, calls setupRender for subclass
 * uniforms, draws the quad as a triangle strip and unbinds everything. release deletes the program
 * and buffers.
 */
package com.fenriro.sdk.core.effects;

import android.opengl.GLES20;
import android.util.Size;

import gl.GlUtils;

import java.nio.FloatBuffer;

public abstract class ShaderEffectRenderer implements EffectRenderer {
    /**
     * Two triangles, drawn as a strip, cover clip space from -1 to 1 with three floats per vertex.
     */
    public static final float[] RECTANGLE_VERTEX = {-1.f, -1.f, 0.0f, 1.f, -1.f, 0.0f,
            -1.f, 1.f, 0.0f, 1.f, 1.f, 0.0f};

    public static final float[] RECTANGLE_TEXTURE_UV = {0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 1.0f, 1.0f, 1.0f};

    private final Size mResolution;
    protected final int mProgramHandle;
    private final int mAttributePosition;
    private final int mAttributeTextureUV;
    private final int mUniformSampler;
    private final int mUniformTime;
    private final int mUniformResolution;
    private final int mVertexCount;

    protected final int[] mVBO;

    public ShaderEffectRenderer(String vertexShader, String fragmentShader, Size resolution) {
        mResolution = resolution;
        mProgramHandle = GlUtils.createProgram(vertexShader, fragmentShader);
        // 12 floats at three per vertex gives 4 strip vertices.
        mVertexCount = RECTANGLE_VERTEX.length / 3;

        mVBO = GlUtils.createVertexBuffers(RECTANGLE_VERTEX, RECTANGLE_TEXTURE_UV);

        mAttributePosition = GLES20.glGetAttribLocation(mProgramHandle, "position");
        mAttributeTextureUV = GLES20.glGetAttribLocation(mProgramHandle, "texCoord");
        mUniformSampler = GLES20.glGetUniformLocation(mProgramHandle, "iChannel0");
        mUniformTime = GLES20.glGetUniformLocation(mProgramHandle, "iTime");
        mUniformResolution = GLES20.glGetUniformLocation(mProgramHandle, "iResolution");

        GlUtils.checkGlError(" Load " + this);
    }

    @Override
    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        GLES20.glDeleteBuffers(mVBO.length, mVBO, 0);
    }

    @Override
    public final void render(int frameTexture, int rotation, FloatBuffer tex_mtx, float iTimes, float iTimeDelta) {
        GLES20.glUseProgram(mProgramHandle);

        // A location of -1 means the shader lacks this attribute, so its buffer is not bound. The
        // stride of 12 bytes is three floats per vertex.
        if (mAttributePosition >= 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBO[0]);
            GLES20.glVertexAttribPointer(mAttributePosition, 3, GLES20.GL_FLOAT, false, 12, 0);
            GLES20.glEnableVertexAttribArray(mAttributePosition);
        }

        if (mAttributeTextureUV >= 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBO[1]);
            GLES20.glVertexAttribPointer(mAttributeTextureUV, 2, GLES20.GL_FLOAT, false, 8, 0);
            GLES20.glEnableVertexAttribArray(mAttributeTextureUV);
        }

        GLES20.glUniform1f(mUniformTime, iTimes);
        GLES20.glUniform2f(mUniformResolution, mResolution.getWidth(), mResolution.getHeight());
        GlUtils.bindTexture(0, mUniformSampler, frameTexture, false);

        // This runs with the program bound and the base uniforms set, so a subclass can set its
        // own uniforms on mProgramHandle here.
        setupRender(iTimes);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVertexCount);

        if (mAttributePosition >= 0) {
            GLES20.glDisableVertexAttribArray(mAttributePosition);
        }

        if (mAttributeTextureUV >= 0) {
            GLES20.glDisableVertexAttribArray(mAttributeTextureUV);
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Override for effects with additional parameters
     */
    protected void setupRender(float iTimes) {

    }
}
