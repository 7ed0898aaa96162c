package gl;

import android.opengl.GLES20;
import android.util.Size;

/**
 * A GL viewport rectangle in pixels: x, y from the bottom-left corner, width and height.
 */
public final class GlViewport {
    private int x;
    private int y;
    private int width;
    private int height;

    public GlViewport(int x, int y, int width, int height) {
        setViewport(x, y, width, height);
    }

    public GlViewport(int width, int height) {
        this(0, 0, width, height);
    }

    public GlViewport(Size size) {
        this(0, 0, size.getWidth(), size.getHeight());
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Makes this the current GL viewport. */
    public void apply() {
        GLES20.glViewport(x, y, width, height);
    }

    /**
     * Fits content into the view keeping its aspect ratio, centred; the rest of the view stays
     * uncovered. Content 720x1280 in a 1080x1080 view gives (236, 0, 608, 1080).
     */
    public static void centerInside(GlViewport viewport, int viewWidth, int viewHeight,
                                    int contentWidth, int contentHeight) {
        float scale = Math.min(viewWidth / (float) contentWidth, viewHeight / (float) contentHeight);
        fit(viewport, viewWidth, viewHeight, contentWidth, contentHeight, scale);
    }

    /**
     * Covers the whole view keeping the content's aspect ratio, centred; the overflow is cut
     * off. Content 720x1280 in a 1080x1080 view gives (0, -420, 1080, 1920).
     */
    public static void centerCrop(GlViewport viewport, int viewWidth, int viewHeight,
                                  int contentWidth, int contentHeight) {
        float scale = Math.max(viewWidth / (float) contentWidth, viewHeight / (float) contentHeight);
        fit(viewport, viewWidth, viewHeight, contentWidth, contentHeight, scale);
    }

    private static void fit(GlViewport viewport, int viewWidth, int viewHeight,
                            int contentWidth, int contentHeight, float scale) {
        int width = Math.round(contentWidth * scale);
        int height = Math.round(contentHeight * scale);
        viewport.setViewport((viewWidth - width) / 2, (viewHeight - height) / 2, width, height);
    }
}
