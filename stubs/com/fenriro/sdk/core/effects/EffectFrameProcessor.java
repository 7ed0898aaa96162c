// Stand-in for the face-AR SDK's software frame hook (EffectFrameProcessor, the RenderEngine used
// when face AR is unavailable), kept as the tree had it; the native library it loaded has nothing
// to do here, so that load is dropped. Frames are stored and drawn through FrameBundle.
package com.fenriro.sdk.core.effects;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.Size;
import android.view.View;

import blur.Compositor;
import gl.FrameBuffer;
import gl.GlViewport;
import app.render.EventListener;
import app.render.RenderEngine;
import effect.text.FrameCallback;
import effect.text.FrameParamsSink;
import effect.text.SyncMode;
import effect.text.TextOnMaskInfo;

import com.fenriro.sdk.core.gl.FrameBundle;
import com.fenriro.sdk.core.params.CameraOrientation;
import com.fenriro.sdk.core.params.FullImageDataParams;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Draws the latest stored camera frame into an offscreen framebuffer, then composites it onto the
 * framebuffer that was bound.
 */
public class EffectFrameProcessor implements RenderEngine {

    private interface PixelIndexMapper {
        int mapIndex(int width, int height, int x, int y);
    }

    private Size size;

    private int frameIndex;

    /**
     * Ring of four bundles. processFullImage fills the slot at frameIndex and then advances; draw
     * reads the slot just behind it.
     */
    private final FrameBundle[] bundles = new FrameBundle[4];

    private Compositor compositor;

    private FrameBuffer offscreenFramebuffer;
    private GlViewport renderer;

    private final float[] transformMatrix = new float[16];
    private final int[] previousFramebuffer = new int[1];

    final PixelIndexMapper defaultMapper = (w, h, x, y) -> mapDefault(w, h, x, y);
    final PixelIndexMapper mirroredMapper = (w, h, x, y) -> mapMirrored(w, h, x, y);
    final PixelIndexMapper rotatedMapper = (w, h, x, y) -> mapRotated(w, h, x, y);

    public EffectFrameProcessor(Size size) {
        this.size = size;
        renderer = new GlViewport(size);
        Matrix.setIdentityM(transformMatrix, 0);
    }

    @Override
    public void prepare() {

    }

    @Override
    public void loadEffect(String s) {

    }

    /**
     * Mirroring with 90-degree orientation uses the plain transpose. Mirroring at any other
     * orientation also flips columns. Without mirroring, the default map is used.
     */
    private PixelIndexMapper selectMapper(FullImageDataParams params) {
        if (params.isRequireMirroring()) {
            if (params.getCameraOrientation() == CameraOrientation.DEG_90) {
                return rotatedMapper;
            } else {
                return mirroredMapper;
            }
        } else {
            return defaultMapper;
        }
    }

    @Override
    public ByteBuffer readFullImage(FullImageDataParams imageData, FrameCallback callback, FrameParamsSink sink) {
        if (imageData.getPixelFormat() == ImageFormat.YUV_420_888) {
            int w = imageData.getWidth();
            int h = imageData.getHeight();
            ByteBuffer y = (ByteBuffer) imageData.getPlane0();
            ByteBuffer u = (ByteBuffer) imageData.getPlane1();
            ByteBuffer v = (ByteBuffer) imageData.getPlane2();

            // The output holds one 4-byte ARGB int per pixel, w * h ints in all.
            ByteBuffer bytesBuffer = ByteBuffer.allocate(w * 4 * h);
            IntBuffer buffer = bytesBuffer.order(ByteOrder.nativeOrder()).asIntBuffer();
            PixelIndexMapper mapper = selectMapper(imageData);
            for (int row = 0; row < h; row++) {
                for (int coll = 0; coll < w; coll++) {
                    int uvRow = row >> 1; // skip 1 line, 1/2 resolution
                    int uvCol = coll >> 1; // skip 1 pixel, 1/2 resolution
                    // Masking with 0xff turns the signed byte into 0..255.
                    int yi = y.get(imageData.getRowStride0() * row + coll) & 0xff;
                    int ui = u.get(imageData.getRowStride1() * uvRow + imageData.getPixelStride1() * uvCol) & 0xff;
                    int vi = v.get(uvRow * imageData.getRowStride2() + uvCol * imageData.getPixelStride2()) & 0xff;
                    // Video-range luma: values below 16 clamp to 0, then scale by 1.164. For
                    // example, Y = 235 gives 219 * 1.164 ≈ 255.
                    float yf = Math.max(yi - 16, 0) * 1.164f;
                    int r = (int) (yf + (ui - 128) * 1.596f);
                    int g = (int) (yf - (ui - 128) * 0.813f - (vi - 128) * 0.391f);
                    int b = (int) (yf + (vi - 128) * 2.018f);
                    // Each channel is clamped to 0..255 so the shifts below cannot spill into a
                    // neighbouring channel.
                    r = r < 0 ? 0 : Math.min(r, 255);
                    g = g < 0 ? 0 : Math.min(g, 255);
                    b = b < 0 ? 0 : Math.min(b, 255);
                    int color = 0xff000000 | r << 16 | g << 8 | b;
                    // The mapper picks the destination, so the output is laid out as runs of h
                    // ints, one run per source column.
                    buffer.put(mapper.mapIndex(w, h, coll, row), color);
                }
            }
            return bytesBuffer;
        } else if (imageData.getPixelFormat() == PixelFormat.RGBA_8888) {
            int w = imageData.getWidth();
            int h = imageData.getHeight();
            ByteBuffer rgba = (ByteBuffer) imageData.getPlane0();
            ((Buffer) rgba).rewind();
            // asIntBuffer starts at the current position, so the rewind makes int index 0 the
            // first pixel.
            IntBuffer imageRgbaBuffer = rgba.order(ByteOrder.nativeOrder()).asIntBuffer();
            ByteBuffer bytesBuffer = ByteBuffer.allocate(w * 4 * h);
            IntBuffer buffer = bytesBuffer.order(ByteOrder.nativeOrder()).asIntBuffer();

            PixelIndexMapper mapper = selectMapper(imageData);
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    // Row stride is in bytes; dividing by 4 gives an int index. For example,
                    // stride 4096 at row 2 gives 2048 + col.
                    int index = (imageData.getRowStride0() * row) / 4 + col;
                    int color = imageRgbaBuffer.get(index);
                    buffer.put(mapper.mapIndex(w, h, col, row), color);
                }
            }
            return bytesBuffer;
        } else {
            // Formats other than YUV_420_888 and RGBA_8888 yield null.
            return null;
        }
    }

    private static int mapDefault(int w, int h, int x, int y) {
        // Transpose with a vertical flip. With w = 4 and h = 3, (0,0) maps to 2 and (1,2) maps to
        // 3.
        return (h - 1 - y) + x * h;
    }

    private static int mapMirrored(int w, int h, int x, int y) {
        // Like mapDefault, but x is flipped too. With w = 4 and h = 3, (0,0) maps to 2 + 3 * 3 =
        // 11.
        return (h - 1 - y) + ((w - 1) - x) * h;
    }

    private static int mapRotated(int w, int h, int x, int y) {
        // Plain transpose with no flip. With h = 3, (1,2) maps to 5.
        return y + x * h;
    }

    @Override
    public void setDeviceConfig(TextOnMaskInfo textOnMaskInfo) {

    }

    @Override
    public void setFrameConfig(SyncMode syncMode) {

    }

    @Override
    public void setUseExtCamTex(boolean useExtCamTex) {

    }

    @Override
    public void setExternalCameraTexture(int i, int i1, int i2) {

    }

    @Override
    public void playbackPause() {

    }

    @Override
    public void playbackPlay() {

    }

    @Override
    public void playbackStop() {

    }

    @Override
    public void setEffectSize(int i, int i1) {

    }

    @Override
    public void captureBlit(int i, int i1) {
        // Returns early when no size was given.
        if (size == null) {
            return;
        }
        // Copies the whole offscreen frame to the default framebuffer, scaled to i by i1 with
        // linear filtering. surfaceCreated must have run first.
        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, offscreenFramebuffer.getFramebufferId());
        GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, 0);
        GLES30.glBlitFramebuffer(0, 0, size.getWidth(), size.getHeight(), 0, 0, i, i1,
                GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR);
    }

    @Override
    public ByteBuffer readPixels(int width, int height) {
        return null;
    }

    @Override
    public long draw() {
        FrameBundle bundle = currentBundle();
        if (bundle != null) {
            // Saves the bound framebuffer so the composite goes back to it rather than to 0.
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFramebuffer, 0);
            // Depth testing stays off for both passes and is switched back on before returning.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            // generate frame
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, offscreenFramebuffer.getFramebufferId());
            GLES20.glViewport(0, 0, size.getWidth(), size.getHeight());
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            bundle.draw();

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFramebuffer[0]);
            // render to screen
            renderer.apply();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            compositor.draw(true, offscreenFramebuffer.getTextureId(), transformMatrix, transformMatrix);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            // Returns the drawn frame's timestamp, or -1 when no bundle has been filled.
            return bundle.getTimestamp();
        }
        return -1;
    }

    @Override
    public ArEffectInfo createEffect(String s) {
        return new ArEffectInfo();
    }

    @Override
    public void unloadEffect(String s) {

    }

    @Override
    public void loadEffectWithListener(String s, EventListener eventListener) {

    }

    @Override
    public void setImageData(FullImageDataParams fullImageDataParams) {

    }

    @Override
    public void clearEffects() {

    }

    @Override
    public View.OnTouchListener getTouchListener() {
        return null;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void processFullImage(FullImageDataParams params, long timestampMs) {
        // Fills the slot at frameIndex first and only then advances, so currentBundle sees the
        // completed frame.
        FrameBundle bundle = obtainBundle(params.getWidth(), params.getHeight(), params.getPixelFormat());
        bundle.update(params, timestampMs);
        advanceIndex();
    }

    public synchronized FrameBundle currentBundle() {
        // The newest slot is the one before frameIndex, wrapping from 0 to the last slot.
        int bundleIndex = frameIndex - 1;
        if (bundleIndex < 0) {
            bundleIndex = bundles.length - 1;
        }

        return bundles[bundleIndex];
    }

    public synchronized FrameBundle obtainBundle(int width, int height, int format) {
        // The slot's bundle is reused unless its size or format changed. In that case the old one
        // is released before the new one is created.
        FrameBundle bundle = bundles[frameIndex];
        if (bundle == null) {
            bundle = FrameBundle.create(width, height, format);
            bundles[frameIndex] = bundle;
        } else if (bundle.needsRecreation(width, height, format)) {
            bundle.release();
            bundle = FrameBundle.create(width, height, format);
            bundles[frameIndex] = bundle;
        }

        return bundle;
    }

    @Override
    public void surfaceChanged(int width_, int height_) {
        // Keeps the frame's aspect at full surface height, centred horizontally. For example, a
        // 720x1280 frame on a 1440x1920 surface gives width 1080 at x = 180.
        float rotatedAspect = (float) size.getWidth() / size.getHeight();
        int viewportWidth = (int) (height_ * rotatedAspect);
        int viewportX = (width_ - viewportWidth) / 2;
        renderer.setViewport(viewportX, 0, viewportWidth, height_);
    }

    @Override
    public void surfaceCreated(int width_, int height_) {
        // GL objects are created here, on a live context, and released in surfaceDestroyed.
        compositor = new Compositor(false);
        offscreenFramebuffer = FrameBuffer.create(size.getWidth(), size.getHeight());
    }

    @Override
    public void surfaceDestroyed() {
        if (compositor != null) {
            compositor.release();
            compositor = null;
        }

        if (offscreenFramebuffer != null) {
            offscreenFramebuffer.release();
            offscreenFramebuffer = null;
        }

        // Bundles are released and their slots cleared, so obtainBundle creates fresh ones on the
        // next frame.
        for (int index = 0; index < bundles.length; index++) {
            FrameBundle b = bundles[index];
            if (b != null) {
                b.release();
            }
            bundles[index] = null;
        }
    }

    public synchronized void advanceIndex() {
        // Wraps at the ring length, keeping frameIndex in 0..3.
        frameIndex++;
        if (frameIndex >= bundles.length) {
            frameIndex = 0;
        }
    }
}
