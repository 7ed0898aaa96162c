/*
 * Feeds decoded video frames to a RenderEngine as YUV image data and draws the engine's output
 * into a caller's framebuffer. A frame arrives either as a GL texture through needsRender or as
 * decoder bytes through uploadBuffer. needsRender scales the texture into an RGBA framebuffer and
 * packs it to YUV with YuvConverter, while uploadBuffer slices the planes in place. Both store a
 * FullImageDataParams that render later hands to the engine, and both resize the engine to the
 * source size and rotation, so one of them must run before render draws anything. For rotated
 * sources the engine draws into an intermediate framebuffer, which is then drawn rotated into the
 * target.
 */
package app.mask.video;

import android.media.MediaCodecInfo;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.Log;
import android.util.Size;

import app.render.MediaSizeResolver;
import app.render.RenderEngine;
import app.render.Resolutions;

import blur.Compositor;

import com.fenriro.sdk.core.AspectRatio;
import com.fenriro.sdk.core.effects.UriEffect;
import com.fenriro.sdk.core.params.CameraOrientation;
import com.fenriro.sdk.core.params.FullImageDataParams;
import com.fenriro.sdk.ve.media.DecodeParams;
import com.fenriro.sdk.ve.media.TransformMatrices;

import effect.text.SyncMode;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.Set;

import gl.FrameBuffer;
import gl.GlUtils;

public class MaskOnVideoRenderer implements MaskRenderer {
    private static final AspectRatio ASPECT_RATIO_9_16 = new AspectRatio(9.0 / 16.0);

    private final MediaSizeResolver sizeProvider;
    private final SyncMode processingMode;
    private final Compositor outputRenderer;

    private RenderEngine effectPlayer;
    /**
     * Null until an effect is first set and Uri.EMPTY after clearMask; release stops playback only
     * when it is non-null.
     */
    private Uri lastUri;
    /**
     * Rotation in degrees that the current sizes and texMatrix were built for; render takes the
     * direct path only while it is 0.
     */
    private int rotation = 0;
    /**
     * Holds a rotation by 360 minus rotation, rebuilt in updateEffectSize and read only by the
     * second pass of a rotated render.
     */
    private final float[] texMatrix = new float[16];
    private Size effectSize;
    /**
     * Same as effectSize, but with the sides swapped for 90 and 270 degrees; the engine renders at
     * this size.
     */
    private Size rotatedEffectSize;
    private FrameBuffer rotateTarget;
    private int maxDimension;
    private ByteBuffer yuvBuffer;
    private Compositor oesTextureRenderer;
    private FrameBuffer rgbaTarget;
    private YuvConverter yuvConverter;
    private FullImageDataParams frameParams;

    /**
     * Size of rgbaTarget and of the YuvConverter; yPlane, uPlane and vPlane are views into
     * yuvBuffer, so all of them are rebuilt together.
     */
    private Size yuvSize;
    private ByteBuffer yPlane, uPlane, vPlane;
    /**
     * Texture id and dimensions last passed to the engine; a change to any of them resets
     * frameCounter.
     */
    private int externalTextureId = 0;
    private int externalWidth = 0;
    private int externalHeight = 0;
    private boolean useExternalCamTex = false;
    private long frameCounter = 0;
    /**
     * Uri strings already reported as loaded, so the loading callback fires once per effect until
     * release clears the set.
     */
    private final Set<String> loadedEffects = new HashSet<>();
    private EffectListener listener = null;


    /**
     * Sizes the engine for a 9:16 frame whose height is maxDimension until the first frame reports
     * its real size. Setup errors are logged, not thrown, so the object is still built when the
     * engine fails to start.
     */
    public MaskOnVideoRenderer(
            RenderEngine renderEngine,
            MediaSizeResolver sizeProvider,
            int maxDimension,
            SyncMode face) {
        this.outputRenderer = new Compositor(false);
        this.maxDimension = maxDimension;
        this.sizeProvider = sizeProvider;
        this.effectSize = sizeProvider.resolveSizeForHeight(maxDimension, ASPECT_RATIO_9_16);
        this.rotatedEffectSize = effectSize;
        rotateTarget = FrameBuffer.create(effectSize);
        processingMode = face;
        try {
            effectPlayer = renderEngine;
            renderEngine.setFrameConfig(face);
            effectPlayer.surfaceCreated(effectSize.getWidth(), effectSize.getHeight());
            effectPlayer.setEffectSize(effectSize.getWidth(), effectSize.getHeight());
        } catch (Exception ex) {
            Log.e("MaskOnVideoRenderer", "Error while creating EffectPlayer. Size = " + effectSize.toString(), ex);
        }
        GlUtils.checkGlError("Mask Renderer Create");
    }

    /**
     * Returns a view of length bytes at offset that shares bigBuffer's content, then rewinds
     * bigBuffer to position 0; limit throws if length exceeds the bytes left after offset.
     */
    private ByteBuffer slicePlane(ByteBuffer bigBuffer, int offset, int length) {
        bigBuffer.position(offset);
        ByteBuffer r = bigBuffer.slice();
        bigBuffer.rewind();
        r.limit(length);
        return r;
    }

    /**
     * Any other rotation, such as -90 or 360, maps to DEG_0.
     */
    private CameraOrientation toCameraOrientation(DecodeParams decodeParams) {
        switch (decodeParams.getRotation()) {
            case 90: return CameraOrientation.DEG_90;
            case 180: return CameraOrientation.DEG_180;
            case 270: return CameraOrientation.DEG_270;
        }
        return CameraOrientation.DEG_0;
    }

    private void prepareInput(int textureId, int width, int height) {
        if (oesTextureRenderer == null) {
            oesTextureRenderer = new Compositor(true);
        }

        // The intermediate size comes from the VGA240 preset at the input's aspect ratio,
        // independent of the input's pixel size.
        Size reqSize = sizeProvider.resolveSize(
                Resolutions.Resolution.VGA240,
                new AspectRatio((double) width / (double) height)
        );
        // On the first call or a size change, every size-dependent object is rebuilt at once, so
        // the planes never point into a buffer of another size.
        if (rgbaTarget == null || !reqSize.equals(yuvSize)) {
            yuvSize = reqSize;

            if (rgbaTarget != null) {
                rgbaTarget.release();
            }
            rgbaTarget = FrameBuffer.create(
                    yuvSize.getWidth(), yuvSize.getHeight(),
                    false);
            if (yuvConverter != null) {
                yuvConverter.release();
            }
            yuvConverter = new YuvConverter(yuvSize.getWidth(), yuvSize.getHeight());
            // The Y plane size with the row stride padded to a multiple of 8: 426x240 gives
            // 432*240 = 103680 bytes and a 155520-byte buffer, exactly what YuvConverter reads
            // back as 108x360 RGBA pixels.
            int alignment = ((yuvSize.getWidth() + 7) & ~7) * yuvSize.getHeight();
            yuvBuffer = ByteBuffer.allocateDirect(3 * alignment / 2);
            yPlane = slicePlane(yuvBuffer, 0, alignment);
            // Each chroma row of the packed output holds a U row of half the padded stride followed
            // by a V row. V therefore starts half a stride after U, and all planes share the row
            // stride. For 320x240, U starts at 76800 and V at 76960; for 426x240 V starts 216
            // bytes after U.
            int halfStride = ((yuvSize.getWidth() + 7) & ~7) / 2;
            uPlane = slicePlane(yuvBuffer, alignment, alignment / 2);
            vPlane = slicePlane(yuvBuffer, alignment + halfStride, alignment / 2 - halfStride);
        }
        // A new texture id or size registers the texture with the engine again and resets
        // frameCounter, so the next needsRender returns false.
        boolean notify = (width != externalWidth) || (height != externalHeight);
        if (effectPlayer != null && (textureId != externalTextureId || notify)) {
            externalTextureId = textureId;
            frameCounter = 0;
            externalWidth = width;
            externalHeight = height;
            effectPlayer.setExternalCameraTexture(textureId, width, height);
        }
    }

    /**
     * Also serves as the asynchronous load callback in setEffect; the listener field is read once,
     * so the check and the call use the same object.
     */
    private void markEffectLoaded(String effectName) {
        loadedEffects.add(effectName);
        EffectListener listener = this.listener;
        if (listener != null) {
            listener.onEffectLoaded(effectName);
        }
    }

    private void notifyEffectLoading(String effectName) {
        EffectListener listener = this.listener;
        if (listener != null) {
            listener.onEffectLoading(effectName);
        }
    }

    /**
     * The flag changes only after the engine has been told, so a repeated value makes no engine
     * call.
     */
    private void setUseExternalCamTex(boolean value) {
        if (useExternalCamTex != value) {
            if (effectPlayer != null) {
                effectPlayer.setUseExtCamTex(value);
                useExternalCamTex = value;
            }
        }
    }

    /**
     * Recomputes the output size from the source. Only when size or rotation changed does it
     * rebuild rotateTarget and texMatrix and resize the engine surface.
     */
    private void updateEffectSize(int sourceWidth, int sourceHeight, int sourceRotation) {
        if (effectPlayer == null) {
            return;
        }

        // The requested height is capped by maxDimension and by the source's shorter side. A
        // 1920x1080 source with maxDimension 720 asks for height 720 at aspect 1920/1080; with
        // maxDimension 1280 it asks for height 1080.
        int size = Math.min(maxDimension, Math.min(sourceWidth, sourceHeight));
        Size dstSize = sizeProvider.resolveSizeForHeight(
                size,
                new AspectRatio((double) sourceWidth / (double) sourceHeight)
        );
        Size dstRotated;
        switch (sourceRotation) {
            // Rotations other than 90 and 270 keep the unswapped size.
            default:
            case 0:
            case 180:
                dstRotated = dstSize;
                break;
            case 90:
            case 270:
                dstRotated = new Size(dstSize.getHeight(), dstSize.getWidth());
                break;
        }
        if ((sourceRotation != rotation)
                || !dstRotated.equals(rotatedEffectSize)
                || !dstSize.equals(effectSize)) {
            effectSize = dstSize;
            rotatedEffectSize = dstRotated;
            rotation = sourceRotation;

            rotateTarget.release();
            rotateTarget = FrameBuffer.create(rotatedEffectSize);
            // The engine renders upright at the rotated size; this matrix rotates by the inverse
            // angle, for example 270 for a 90-degree source, for the copy into the target in
            // render.
            TransformMatrices.applyRotation(texMatrix,  360 - rotation);
            effectPlayer.surfaceChanged(rotatedEffectSize.getWidth(), rotatedEffectSize.getHeight());
            effectPlayer.setEffectSize(rotatedEffectSize.getWidth(), rotatedEffectSize.getHeight());
        }
    }

    @Override
    public void setMode(int mode) {
        // Changes only the cap used by updateEffectSize; the engine is resized on the next frame
        // whose computed size differs.
        this.maxDimension = mode;
    }

    @Override
    public void setEffect(UriEffect effect) {
        // A null uri is ignored, and a uri equal to the last one is not reloaded.
        Uri newUri = effect.getUri();
        if (newUri == null) {
            return;
        }
        if (!newUri.equals(lastUri)) {
            String effectName = newUri.toString();
            if (effectPlayer != null) {
                // In synchronous mode the loaded notification follows loadEffect's return; in the
                // other mode the engine calls markEffectLoaded itself through the listener.
                if (processingMode == SyncMode.SYNCHRONOUS) {
                    if (!loadedEffects.contains(effectName)) {
                        notifyEffectLoading(effectName);
                        effectPlayer.loadEffect(effectName);
                        markEffectLoaded(effectName);
                    } else {
                        effectPlayer.loadEffect(effectName);
                    }
                } else {
                    if (!loadedEffects.contains(effectName)) {
                        notifyEffectLoading(effectName);
                    }
                    effectPlayer.loadEffectWithListener(effectName, this::markEffectLoaded);
                }
                // Runs after every effect change, whichever load path was taken.
                effectPlayer.unloadEffect("hideInteractive()");
                effectPlayer.unloadEffect("stopMusic()");
                effectPlayer.playbackPlay();
                // lastUri advances only when an engine exists, so without one each call tries
                // again.
                lastUri = newUri;
            }
        }
    }

    @Override
    public void clearMask() {
        RenderEngine renderEngine = effectPlayer;
        if (renderEngine != null) {
            // Setting lastUri to Uri.EMPTY rather than null makes the next setEffect reload even
            // the previous effect, and release still stops playback.
            renderEngine.prepare();
            lastUri = Uri.EMPTY;
        }
    }

    @Override
    public boolean needsRender(int textureId, DecodeParams decodeParams) {
        // Order matters: prepareInput creates the rgbaTarget and yuvConverter used below, and
        // updateEffectSize resizes the engine before the frame is handed over.
        prepareInput(textureId, decodeParams.getWidth(), decodeParams.getHeight());
        setUseExternalCamTex(true);
        updateEffectSize(decodeParams.getWidth(), decodeParams.getHeight(), decodeParams.getRotation());

        // The input texture is drawn into rgbaTarget at yuvSize, and that framebuffer's texture is
        // what YuvConverter packs.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, rgbaTarget.getFramebufferId());
        GLES20.glViewport(
                0, 0,
                yuvSize.getWidth(),
                yuvSize.getHeight());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        oesTextureRenderer.draw(textureId);

        // Rewinding first makes the read-back fill the buffer from offset 0, where the plane
        // slices start.
        yuvBuffer.rewind();
        yuvConverter.convert(
                rgbaTarget.getTextureId(), yuvBuffer,
                GlUtils.identityMatrix(),
                GlUtils.identityMatrix());
        yuvBuffer.rewind();

        // All three planes use the padded width as row stride with one byte per sample; U and V
        // each fill half of every chroma row.
        int w = (yuvSize.getWidth() + 7) & ~7;

        frameParams = new FullImageDataParams(
                yuvSize.getWidth(), yuvSize.getHeight(),
                yPlane, uPlane, vPlane,
                w, w, w,
                1, 1, 1,
                toCameraOrientation(decodeParams),
                false, 0,
                35);

        // Returns false for the first frame after prepareInput reset the counter and true
        // afterwards; the frame is stored either way.
        frameCounter++;
        return frameCounter > 1;
    }

    @Override
    public Size getSize() {
        // The final output size, before any rotation swap; render's second pass fills this area of
        // the target.
        return effectSize;
    }

    @Override
    public void uploadBuffer(ByteBuffer byteBuffer, DecodeParams decodeParams) {
        setUseExternalCamTex(false);
        updateEffectSize(decodeParams.getWidth(),decodeParams.getHeight(), decodeParams.getRotation());

        int w = decodeParams.getAlignedWidth();
        // sliceAt is the padded Y plane size; for example, aligned 1920x1088 gives 2088960.
        int sliceAt = decodeParams.getAlignedWidth() * decodeParams.getAlignedHeight();

        ByteBuffer planeU, planeV;
        CameraOrientation orientation = toCameraOrientation(decodeParams);
        // Planar layout: U follows Y and is a quarter of its size, so V starts at sliceAt*5/4
        // (2611200 in the example), and chroma rows use half the stride.
        if (decodeParams.getColorFormat() == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            byteBuffer.position(sliceAt);
            planeU = byteBuffer.slice();
            byteBuffer.position(sliceAt * 5 / 4);
            planeV = byteBuffer.slice();

            // Y is passed as the rewound buffer, so position returns to 0 only after both chroma
            // slices were cut.
            frameParams = new FullImageDataParams(
                    decodeParams.getWidth(), decodeParams.getHeight(),
                    byteBuffer.rewind(), planeU, planeV,
                    w, w/2, w/2,
                    1, 1, 1, orientation,
                    false, 0,
                    35);
        } else {
            // Any other color format is read as interleaved chroma starting with U: V begins one
            // byte later, both step 2 bytes per sample, and both use the full stride.
            byteBuffer.position(sliceAt);
            planeU = byteBuffer.slice();
            byteBuffer.position(sliceAt + 1);
            planeV = byteBuffer.slice();

            frameParams = new FullImageDataParams(
                    decodeParams.getWidth(), decodeParams.getHeight(),
                    byteBuffer.rewind(), planeU, planeV,
                    w, w, w,
                    1, 2, 2, orientation,
                    false, 0,
                    35);
        }
    }

    @Override
    public void release() {
        // Playback is stopped only if an effect was ever set or cleared. The engine is then torn
        // down and nulled, which turns render into a no-op.
        if (lastUri != null) {
            RenderEngine renderEngine = effectPlayer;
            if (renderEngine != null) {
                renderEngine.playbackStop();
            }
        }

        RenderEngine renderEngine = effectPlayer;
        if (renderEngine != null) {
            renderEngine.surfaceDestroyed();
            renderEngine.destroy();
            effectPlayer = null;
        }
        if (oesTextureRenderer != null) {
            oesTextureRenderer.release();
        }
        if (rotateTarget != null) {
            rotateTarget.release();
        }
        outputRenderer.release();
        if (rgbaTarget != null) {
            rgbaTarget.release();
        }
        if (yuvConverter != null) {
            yuvConverter.release();
            yuvConverter = null;
        }
        // After this, a later effect would report loading again, and no callbacks reach the old
        // handler.
        loadedEffects.clear();
        listener = null;
    }

    @Override
    public void render(int texId, int targetId, FloatBuffer vertexMatrix, float aspectRatio, float fov) {
        RenderEngine renderEngine = effectPlayer;
        // Nothing is drawn until needsRender or uploadBuffer has stored a frame.
        if (renderEngine != null && frameParams != null) {
            effectPlayer.setImageData(frameParams);
            // Unrotated sources render straight into targetId; rotated ones go through
            // rotateTarget at the swapped size.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, rotation == 0 ? targetId : rotateTarget.getFramebufferId());
            GLES20.glViewport(0, 0, rotatedEffectSize.getWidth(), rotatedEffectSize.getHeight());
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // draw is retried in a tight loop while it returns -1, blocking the calling thread.
            while (effectPlayer.draw() == -1) {
                /* active wait for render */
            }
            // Turning blending off here keeps the rotation pass and the caller's later drawing
            // from inheriting the engine's blend setting.
            GLES20.glDisable(GLES20.GL_BLEND);
            GlUtils.resetState();

            // Second pass: the upright image in rotateTarget is drawn into the target at
            // effectSize, with texMatrix undoing the rotation.
            if (rotation != 0) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetId);
                GLES20.glViewport(0, 0, effectSize.getWidth(), effectSize.getHeight());
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                outputRenderer.draw(
                        true,
                        rotateTarget.getTextureId(), GlUtils.identityMatrix(), texMatrix);
            }
        }
    }

    @Override
    public void setHandler(EffectListener handler) {
        // A null handler turns off load notifications.
        listener = handler;
    }
}
