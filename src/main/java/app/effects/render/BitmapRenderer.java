/*
 * Draws one static Bitmap as a textured quad. The bitmap is loaded into a texture at construction
 * and bound unchanged on every render, whatever the progress and time. The texture is deleted on
 * release, after the base resources.
 */
package app.effects.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Size;

import gl.GlUtils;

public class BitmapRenderer extends TextureRenderer {

    private final int textureId;

    public BitmapRenderer(Bitmap bitmap, Size size) {
        super(size);
        this.textureId = GlUtils.loadTexture(bitmap);
        GlUtils.checkGlError(" Load " + this);
    }

    @Override
    protected void bindTexture(int location, float progress, float timeSec) {
        GlUtils.bindTexture(0, location, textureId, false);
    }

    @Override
    public void release() {
        super.release();

        int[] textures = new int[]{textureId};
        GLES20.glDeleteTextures(1, textures, 0);
    }
}
