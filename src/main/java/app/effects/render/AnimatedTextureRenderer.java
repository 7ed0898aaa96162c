/*
 * Draws an animated image as a textured quad and picks the frame from the elapsed time. The
 * constructor sums the per-frame durations into a total and reserves an empty RGBA texture at the
 * decoder's size. On each render, bindTexture binds that texture and passes the frame index for
 * the current time to the decoder. release frees the base resources, the texture and the decoder.
 */
package app.effects.render;

import android.opengl.GLES20;
import android.util.Size;

import java.util.List;

import gl.GlUtils;

class AnimatedTextureRenderer extends TextureRenderer {

    private final int textureId;
    private final FrameDecoder frames;
    /**
     * Sum of all getFrameTimestamps values, in milliseconds; durations 100, 100 and 100 give 300.
     */
    private final long totalDuration;

    public AnimatedTextureRenderer(FrameDecoder frameProvider, Size size) throws IllegalArgumentException {
        super(size);
        this.frames = frameProvider;
        long computedDur = 0;
        for (long time : frames.getFrameTimestamps()) {
            computedDur = computedDur + time;
        }
        this.totalDuration = computedDur;

        final int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        this.textureId = tex[0];

        // A zero name means no texture was generated, so construction throws rather than keep an
        // unusable id.
        if (tex[0] != 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
            // Set filtering
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Set wrapping mode
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // Null data only reserves storage; no pixels are uploaded here.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, frameProvider.getSize()
                    .getWidth(), frameProvider.getSize().getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        } else {
            throw new IllegalArgumentException(" Wrong Texture ID");
        }
    }

    /**
     * Returns number of frame that should be set to current time point.
     */
    private int frameIndexAt(float timeSec) {
        // Time wraps modulo totalDuration + 1, and the loop adds durations until the running sum
        // reaches timeMs. With 100, 100, 100: 0.15 s gives 150, which passes 100 and stops at 200,
        // so index 1; 0.4 s wraps to 99 and gives index 0. The index never exceeds size - 1, and
        // an empty list gives 0.
        final long timeMs = Math.round(timeSec * 1000) % (totalDuration + 1);
        final List<Long> timestamps = frames.getFrameTimestamps();
        long prevFrameTime = 0L;
        int i = 0;
        while (i < timestamps.size() - 1) {
            prevFrameTime += timestamps.get(i);
            if (prevFrameTime < timeMs) {
                i++;
            } else {
                break;
            }
        }
        return i;
    }

    @Override
    protected void bindTexture(int location, float progress, float timeSec) {
        GlUtils.bindTexture(0, location, textureId, false);
        frames.setLoopCount(frameIndexAt(timeSec));
    }

    @Override
    public void release() {
        super.release();

        int[] textures = new int[]{textureId};
        GLES20.glDeleteTextures(1, textures, 0);
        this.frames.release();
    }
}
