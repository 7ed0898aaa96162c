/*
 * Composites several picture-in-picture sources into one GL output of fixed size. setSources wraps
 * each source in a holder that owns a quad buffer and a shape-mask texture. setLayoutConfig stores
 * a composition and computes each source's rectangle and mask. drawFrame has two paths. With the
 * DEFAULT layout it draws only the CAMERA source over the whole target. Otherwise it polls every
 * source, lays out again when a frame appears, disappears or changes size, and draws each layout
 * entry into its rectangle with blending. writeFrame and stop start and stop the sources for one
 * recording run.
 */
package app.camera;

import app.audio.encode.AudioSource;
import app.audio.encode.BufferSink;
import gl.GlUtils;
import app.media.MediaResource;
import app.pip.PictureInPictureDrawData;
import app.pip.PictureInPictureSource;
import app.pip2.PipParam;
import app.pip2.PipParamsComposition;
import app.pip2.PipParamType;
import app.pip2.PipSourceDrawData;
import blur.BlurDrawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.shapes.Shape;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PreviewRenderer implements MediaResource {

    /**
     * A full-target quad in normalized device coordinates. writeVertices overwrites it with pixel
     * coordinates in the same corner order.
     */
    private static final float[] VERTICES = new float[]{
            -1f, -1f, 0f, // Bottom Left
            1f, -1f, 0f, // Bottom Right
            -1f, 1f, 0f, // Top Left
            1f, 1f, 0f // Top Right
    };

    private final BlurDrawer drawer;
    /**
     * An orthographic projection from output pixels (origin bottom-left, y up) to clip space. For
     * a 1080x1920 output, x 0..1080 and y 0..1920 map to -1..1.
     */
    private final float[] mvpMatrix = new float[16];
    private final Size size;
    /**
     * Holds one entry per source, in setSources order. findHolder matches by type and returns the
     * first holder, so a second source of the same type is never reached.
     */
    private final List<SourceHolder> holders = new ArrayList<>();
    /**
     * Starts as DEFAULT, which sends drawFrame down its single-camera path until a layout is set.
     */
    private PipParamsComposition layout = PipParamsComposition.DEFAULT;
    /**
     * Set by writeFrame and cleared by stop, so sources are started only once per run.
     */
    private boolean rendering = false;

    public PreviewRenderer(Size outputSize) {
        size = outputSize;
        drawer = new BlurDrawer();
        Matrix.orthoM(mvpMatrix, 0, 0f, size.getWidth(), 0f, size.getHeight(), -1f, 1f);
    }

    /**
     * Needs a current GL context. Only sources already passed to setSources are initialized here.
     */
    public void init() {
        drawer.init();
        for (SourceHolder holder : holders) {
            holder.source.init();
        }
    }

    /**
     * Throws when no holder has the type. As a result, applyLayout, drawFrame and collectSurfaces
     * fail if the layout names a type that setSources did not supply.
     */
    @NonNull
    private SourceHolder findHolder(PipParamType type) {
        for (SourceHolder holder : holders) {
            if (holder.source.getType() == type) {
                return holder;
            }
        }
        throw new RuntimeException(" Source not found ");
    }


    /**
     * Lays out at once, which uploads mask textures and so needs the GL context. Holders with no
     * frame yet get zeroed vertices and are retried on the next drawFrame.
     */
    public void setLayoutConfig(@NonNull PipParamsComposition layout) {
        this.layout = layout;
        applyLayout(layout);
    }

    /**
     * New holders start with no frame, mask texture 0 and no dirty flag. The first drawFrame
     * outside DEFAULT marks them dirty when their first frame arrives.
     */
    public void setSources(@NonNull PictureInPictureSource... sourceList) {
        holders.clear();
        for (PictureInPictureSource source : sourceList) {
            holders.add(new SourceHolder(source));
        }
    }

    // Renders the source's shape into an alpha mask texture, or frees the mask when there is no usable shape.
    private static void uploadShape(@NonNull SourceHolder holder, @Nullable PipSourceDrawData drawData) {
        Rect rect = null;
        Shape shape = null;
        if (drawData != null) {
            rect = drawData.getRect();
            shape = drawData.getShape();
        }
        // A missing rect or shape, or an empty rect, deletes any existing mask so drawing gets
        // texture id 0.
        if (rect == null || shape == null || rect.width() <= 0 || rect.height() <= 0) {
            if (holder.textureId > 0) {
                GlUtils.deleteTexture(holder.textureId);
                holder.textureId = 0;
            }
            return;
        }
        // Rounds each side to a multiple of 4 so every one-byte-per-pixel row is 4-byte aligned
        // for the upload. For example, 301 gives round(75.25)*4 = 300, and 302 gives round(75.5)*4
        // = 304.
        int w = rect.width() % 4 == 0 ? rect.width() : Math.round(rect.width() / 4f) * 4;
        int h = rect.height() % 4 == 0 ? rect.height() : Math.round(rect.height() / 4f) * 4;

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        shape.resize(w, h);
        shape.draw(canvas, paint);

        // ALPHA_8 stores one byte per pixel, so w*h bytes hold the whole bitmap.
        ByteBuffer buffer = ByteBuffer.allocateDirect(w * h);
        bitmap.copyPixelsToBuffer(buffer);
        bitmap.recycle();

        // The texture is reused across layouts. A new one is created only on the first upload or
        // after a deletion.
        if (holder.textureId == 0) {
            holder.textureId = GlUtils.createTexture();
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, holder.textureId);

        // Each byte is the shape's coverage: 255 inside, 0 outside, and in between on anti-aliased
        // edges. The drawer receives this as the mask texture.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE,
                w, h, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ((Buffer) buffer).rewind());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Holds per-source state: a private quad buffer, the last draw data seen, the mask texture (0
     * when there is none), and a flag that requests a layout pass.
     */
    private static class SourceHolder {
        private final PictureInPictureSource source;
        private final FloatBuffer vertexBuffer;
        @Nullable
        private PictureInPictureDrawData frame;
        private int textureId;
        private boolean dirty;

        public SourceHolder(@NonNull PictureInPictureSource source) {
            this.source = source;
            this.vertexBuffer = ByteBuffer.allocateDirect(VERTICES.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            ((Buffer) vertexBuffer.put(VERTICES)).rewind();
        }

        /**
         * Marks dirty on null data, on the first data after null, or on a width or height change.
         * A new texture at the same size does not trigger a new layout. A source that keeps
         * returning null marks dirty on every frame.
         */
        public void updateFrame(@Nullable PictureInPictureDrawData drawData) {
            if (drawData == null) {
                dirty = true;
            } else if (frame == null) {
                dirty = true;
            } else {
                if (drawData.getWidth() != frame.getWidth() || drawData.getHeight() != frame.getHeight()) {
                    dirty = true;
                }
            }
            frame = drawData;
        }
    }

    /**
     * Clears every flag before the single layout pass. Flags that applyLayout sets again for
     * frameless holders therefore last until the next frame.
     */
    private void refreshDirty() {
        boolean dirty = false;
        for (SourceHolder h : holders) {
            if (h.dirty) dirty = true;
            h.dirty = false;
        }
        if (dirty) applyLayout(layout);
    }

    /**
     * Handles only the first min(sources, params) entries. With three params and two sources, the
     * third entry gets no vertices or mask. Each layout function receives the output size and the
     * source's frame size.
     */
    private void applyLayout(@NonNull PipParamsComposition layout) {
        int max = Math.min(holders.size(), layout.getParams().size());

        for (int i = 0; i < max; i++) {
            PipParam p = layout.getParams().get(i);
            SourceHolder holder = findHolder(p.getType());
            PipSourceDrawData pip;

            if (holder.frame != null) {
                Size in = new Size(holder.frame.getWidth(), holder.frame.getHeight());
                pip = p.getDrawData().invoke(size, in);
            } else {
                pip = null;
            }

            // Keeps the holder dirty so its layout is retried on the next drawFrame.
            if (pip == null) holder.dirty = true;
            uploadShape(holder, pip);
            writeVertices(holder.vertexBuffer, pip);
        }
    }

    /**
     * Writes the rect corners as pixel coordinates, which mvpMatrix maps to clip space. A null
     * layout writes twelve zeros, which collapses the quad to a point so nothing shows.
     */
    private void writeVertices(FloatBuffer buf, @Nullable PipSourceDrawData pip) {
        if (pip != null) {
            Rect r = pip.getRect();
            ((Buffer) buf).rewind();
            buf.put(r.left).put(r.bottom).put(0f);
            buf.put(r.right).put(r.bottom).put(0f);
            buf.put(r.left).put(r.top).put(0f);
            buf.put(r.right).put(r.top).put(0f);
            ((Buffer) buf).rewind();
        } else {
            ((Buffer) buf).rewind();
            for (int i = 0; i < 12; i++) buf.put(0f);
            ((Buffer) buf).rewind();
        }
    }

    /**
     * Gives every source the sink and start timestamp. Later calls do nothing until stop clears
     * the flag.
     */
    public void writeFrame(BufferSink sink, long timestamp) {
        if (rendering) return;
        rendering = true;
        for (SourceHolder holder : holders) {
            holder.source.start(sink, timestamp);
        }
    }

    /**
     * The DEFAULT path draws the camera texture with no vertex buffer or matrix, and neither
     * records frames nor lays out. It throws if there is no CAMERA source or it returns null draw
     * data.
     */
    public void drawFrame(long timestamp) {
        if (layout.equals(PipParamsComposition.DEFAULT)) {
            SourceHolder holder = findHolder(PipParamType.CAMERA);
            PictureInPictureDrawData drawData = Objects.requireNonNull(holder).source.getDrawData(timestamp);
            Objects.requireNonNull(drawData);
            drawer.draw(drawData.isTextureExternal(),
                    false, drawData.getTextureId(), holder.textureId,
                    null
            );
            holder.source.onFrameRendered();
            return;
        }

        // Fresh draw data is gathered for all holders before the layout pass, so size changes
        // reach applyLayout.
        for (SourceHolder holder : holders) {
            holder.updateFrame(holder.source.getDrawData(timestamp));
        }
        refreshDirty();
        GlUtils.prepareDraw();
        // Blending lets the masked edges sit over earlier entries. Entries draw in layout order,
        // so later params end up on top.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        for (int i = 0; i < layout.getParams().size(); i++) {
            SourceHolder holder = findHolder(layout.getParams().get(i).getType());
            if (holder.frame != null) {
                drawer.drawWithVertices(holder.vertexBuffer,
                        mvpMatrix,
                        holder.frame.getTextureMatrix(),
                        holder.frame.isTextureExternal(), holder.frame.isFlipVertical(),
                        holder.frame.getTextureId(), holder.textureId
                );
            }
            // Called even when the holder had no frame to draw.
            holder.source.onFrameRendered();
        }

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * True only when every source is ready, and true when there are no sources.
     */
    public boolean isReady() {
        for (SourceHolder sourceHolder : holders) {
            if (!sourceHolder.source.isReady()) return false;
        }
        return true;
    }

    /**
     * Collects non-null audio sources in layout order, using the same min(sources, params) bound
     * as applyLayout.
     */
    public final List<AudioSource> collectSurfaces() {
        List<AudioSource> result = new ArrayList<>();
        int max = Math.min(holders.size(), layout.getParams().size());
        for (int i = 0; i < max; i++) {
            SourceHolder holder = findHolder(layout.getParams().get(i).getType());
            AudioSource s = holder.source.getAudioSource();
            if (s != null) result.add(s);
        }
        return result;
    }

    public void onPause() {
        for (SourceHolder holder : holders) {
            holder.source.pause();
        }
    }

    /**
     * Needs the GL context. Afterwards the list is empty, so setSources is required before the
     * renderer is used again.
     */
    @Override
    public void release() {
        drawer.release();
        for (SourceHolder holder : holders) {
            holder.source.release();
            GlUtils.deleteTexture(holder.textureId);
        }
        holders.clear();
    }

    /**
     * Forwards to every source. Leaves the rendering flag and held frames as they are.
     */
    public void seekTo(long progressUs) {
        for (SourceHolder holder : holders) holder.source.seekTo(progressUs);
    }

    public void stop() {
        // Cleared first so the next writeFrame starts the sources again.
        rendering = false;
        for (SourceHolder holder : holders) {
            holder.source.stop();
        }
    }
}
