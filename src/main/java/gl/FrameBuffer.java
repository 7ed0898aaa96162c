/*
 * Builds an off-screen render target: create gives a new RGBA texture uninitialised storage,
 * attaches it as colour attachment 0 of a new framebuffer and checks completeness before wrapping
 * both GL names and the size in an immutable holder. Drawing with the framebuffer bound fills the
 * texture, which can then be sampled, until release deletes both names.
 */
package gl;

import android.opengl.GLES20;
import android.util.Size;

/**
 * A framebuffer object with an RGBA colour texture of the same size. Made and released on a
 * thread with a current GL context.
 */
public final class FrameBuffer {
    private final int framebufferId;
    private final int textureId;
    private final int width;
    private final int height;

    private FrameBuffer(int framebufferId, int textureId, int width, int height) {
        this.framebufferId = framebufferId;
        this.textureId = textureId;
        this.width = width;
        this.height = height;
    }

    /** The texture samples with linear filtering. */
    public static FrameBuffer create(int width, int height) {
        return create(width, height, true);
    }

    /**
     * Size 1280x720 gives a 1280-wide, 720-high target with linear filtering.
     */
    public static FrameBuffer create(Size size) {
        return create(size.getWidth(), size.getHeight(), true);
    }

    /** With linearFilter false the texture samples the nearest texel. */
    public static FrameBuffer create(int width, int height, boolean linearFilter) {
        int filter = linearFilter ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        // One slot serves both generated names; each is copied out before the next call overwrites
        // it.
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        int texture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Null data allocates storage without uploading pixels, so the contents stay undefined
        // until something is drawn.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        // A non-mipmap min filter is needed because the default one samples mipmaps, which this
        // texture never gets, leaving it incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        // Clamping on both axes also lets GLES 2.0 accept sizes that are not powers of two, such
        // as 1280x720.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glGenFramebuffers(1, ids, 0);
        int framebuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        // Unbinding before acting on the status leaves the default framebuffer bound on both
        // paths, so callers bind this one themselves to draw.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            throw new RuntimeException("Framebuffer " + width + "x" + height
                    + " incomplete: 0x" + Integer.toHexString(status));
        }
        return new FrameBuffer(framebuffer, texture, width, height);
    }

    public int getFramebufferId() {
        return framebufferId;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The fields keep the deleted names, so the object must not be bound or sampled afterwards.
     */
    public void release() {
        GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }
}
