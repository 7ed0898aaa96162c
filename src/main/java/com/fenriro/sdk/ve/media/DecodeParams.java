/*
 * Holds the geometry of a decoded video stream and the 4x4 matrices used to draw it. Nominal width
 * and height are fixed at construction, while stride, slice height, aligned size, color format and
 * container rotation are refreshed from the codec output format through update. Every change to
 * rotation, draw params, view size or format recomputes the fit, texture, crop and crop-texture
 * matrices in place, so callers holding the arrays returned by the getters see new values without
 * fetching them again.
 */
package com.fenriro.sdk.ve.media;

import android.graphics.RectF;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Size;

import com.fenriro.sdk.ve.data.VideoDrawParams;
import com.fenriro.sdk.ve.data.VideoScaleType;

import java.util.Objects;

public class DecodeParams {
    static {
        // Loaded once, when the class is first initialized, before any instance exists.
        System.loadLibrary("native-ve-sdk");
    }

    private final int width;
    private final int height;

    private final Size size;
    /**
     * Rotation read from the container; rotationAngle is an extra rotation set by callers, and
     * getRotation adds the two modulo 360, e.g. 90 + 270 gives 0.
     */
    private int rotationDegrees;

    private int stride;
    private int sliceHeight;

    private int alignedWidth;
    private int alignedHeight;

    /**
     * Size of one 4:2:0 frame in bytes, width * height * 3 / 2, e.g. 1920x1080 gives 3110400;
     * MovieDecoder passes a buffer to its callback only if it holds at least this many bytes.
     */
    private int frameByteSize;
    private int colorFormat;

    private int rotationAngle;

    private VideoDrawParams drawParams;
    private Size viewSize;
    /**
     * The first two matrices follow drawParams; the crop pair uses defaultDrawParams (CenterCrop
     * over the full rect).
     */
    private final float[] frameMatrix = new float[16];
    private final float[] textureMatrix = new float[16];
    private final float[] cropMatrix = new float[16];
    private final float[] cropTextureMatrix = new float[16];

    private final Size outputSize;
    private int sampleSize = 1;

    public int getRotation() {
        return (rotationDegrees + rotationAngle) % 360;
    }

    /**
     * Negative values and values that are not multiples of 90 throw; 360 or more is accepted and
     * reduced by getRotation. Matrices are recomputed only when the value actually changes.
     */
    public void setRotation(int rotation) {
        if (rotation < 0 || rotation % 90 != 0) {
            throw new RuntimeException("Wrong angle = " + rotation);
        }

        if (rotationAngle != rotation) {
            rotationAngle = rotation;
            updateMatrices();
        }
    }

    public void updateSampleSize() {
        // Uses the dimension that ends up vertical after rotation: aligned width for 90 or 270,
        // aligned height otherwise.
        int size = isQuarterTurn(getRotation()) ? alignedWidth : alignedHeight;

        // Currently using targetSize=320px.
        int targetSize = 320;
        int inSampleSize = 1;
        // Doubles before testing, so the result is always at least 2; e.g. 1080 gives 2 (540 >
        // 320), then 4 (270), so sampleSize is 4, and any size up to 640 gives 2.
        while (true) {
            inSampleSize *= 2;
            if (size / inSampleSize > targetSize) {
                continue;
            } else {
                break;
            }
        }

        sampleSize = inSampleSize;
    }

    public float[] getCropTextureMatrix() {
        return cropTextureMatrix;
    }

    public float[] getCropMatrix() { return cropMatrix; }

    private static boolean isQuarterTurn(int rotation) {
        return rotation == 90 || rotation == 270;
    }

    /**
     * A missing width or height falls back to 1, and rotation is read only on API 23 and later.
     * The color format starts as semi-planar until update reads the codec's own value.
     */
    public DecodeParams(MediaFormat mediaFormat, VideoDrawParams drawParams, Size viewSize) {
        this(
                mediaFormat.containsKey(MediaFormat.KEY_WIDTH) ? mediaFormat.getInteger(MediaFormat.KEY_WIDTH) : 1,
                mediaFormat.containsKey(MediaFormat.KEY_HEIGHT) ? mediaFormat.getInteger(MediaFormat.KEY_HEIGHT) : 1,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mediaFormat.containsKey(MediaFormat.KEY_ROTATION)) ? mediaFormat.getInteger(MediaFormat.KEY_ROTATION) : 0,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                drawParams,
                viewSize);
    }

    public DecodeParams(int width, int height, int rotationDegrees, int colorFormat, VideoDrawParams drawParams, Size viewSize) {
        // Identity first, so the getters return usable matrices even when a null view size makes
        // updateMatrices return early.
        Matrix.setIdentityM(frameMatrix, 0);
        Matrix.setIdentityM(textureMatrix, 0);
        Matrix.setIdentityM(cropMatrix, 0);
        Matrix.setIdentityM(cropTextureMatrix, 0);

        this.width = width;
        this.height = height;
        this.size = new Size(width, height);
        this.rotationDegrees = rotationDegrees;

        // Until the codec output format arrives, the buffer layout is assumed to be tightly packed
        // at the nominal size.
        stride = width;
        sliceHeight = height;
        alignedWidth = width;
        alignedHeight = height;

        frameByteSize = width * height * 3 / 2;
        this.colorFormat = colorFormat;

        this.drawParams = drawParams;
        this.viewSize = viewSize;

        // updateMatrices runs after drawParams, viewSize and rotation are set, because it reads
        // all three. outputSize swaps the sides for a quarter turn, e.g. 1920x1080 at 90 degrees
        // gives 1080x1920.
        updateMatrices();
        updateSampleSize();
        final boolean isQuarterTurn = isQuarterTurn(getRotation());
        this.outputSize = new Size(isQuarterTurn ? height : width, isQuarterTurn ? width : height);
    }

    /**
     * Instance initializers run before the constructor body, so this is already set when the
     * constructor calls updateMatrices.
     */
    private final VideoDrawParams defaultDrawParams = new VideoDrawParams(
            VideoScaleType.CenterCrop.INSTANCE,
            new RectF(0, 0, 1, 1)
    );

    private void updateMatrices() {

        // Without a view size there is no aspect ratio, so all four matrices keep their previous
        // values.
        if (viewSize == null) return;

        // The fit uses the nominal size, not the aligned size, so padding added by the codec does
        // not change the aspect ratio.
        TransformMatrices.computeFitMatrix(
                drawParams,
                getRotation(),
                new Size(width, height),
                viewSize.getWidth() * 1. / viewSize.getHeight(),
                frameMatrix
        );

        // applyCrop multiplies onto the existing matrix, so the reset keeps crops from
        // accumulating across calls; the rotation is then composed on the left of the crop.
        Matrix.setIdentityM(textureMatrix, 0);
        TransformMatrices.applyCrop(
                drawParams,
                textureMatrix
        );
        TransformMatrices.composeRotation(textureMatrix, getRotation());


        TransformMatrices.computeFitMatrix(
                defaultDrawParams,
                getRotation(),
                new Size(width, height),
                viewSize.getWidth() * 1. / viewSize.getHeight(),
                cropMatrix
        );

        Matrix.setIdentityM(cropTextureMatrix, 0);
        TransformMatrices.applyCrop(
                defaultDrawParams,
                cropTextureMatrix
        );
        TransformMatrices.composeRotation(cropTextureMatrix, getRotation());
    }

    /**
     * Reads codec output values: stride and slice height only on API 23+, each key only if
     * present, and missing keys keep earlier values.
     */
    public void update(MediaFormat mediaFormat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mediaFormat.containsKey(MediaFormat.KEY_STRIDE)) {
                stride = mediaFormat.getInteger(MediaFormat.KEY_STRIDE);
            }

            if (mediaFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) {
                sliceHeight = mediaFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
            }
        }

        if (mediaFormat.containsKey(MediaFormat.KEY_WIDTH)) {
            // Aligned width is the larger of stride and reported width, e.g. width 1080 with
            // stride 1088 gives 1088; the current stride is used even when this format lacks the
            // stride key.
            alignedWidth = Math.max(stride, mediaFormat.getInteger(MediaFormat.KEY_WIDTH));
        }

        if (mediaFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
            alignedHeight = Math.max(sliceHeight, mediaFormat.getInteger(MediaFormat.KEY_HEIGHT));
        }

        if (mediaFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
            colorFormat = mediaFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mediaFormat.containsKey(MediaFormat.KEY_ROTATION)) {
            rotationDegrees = mediaFormat.getInteger(MediaFormat.KEY_ROTATION);
        }

        // Recomputed from the aligned size, so padding rows and columns are counted; width, height
        // and size keep their constructor values.
        frameByteSize = alignedWidth * alignedHeight * 3 / 2;

        updateMatrices();
        updateSampleSize();
    }

    public int getFrameByteSize() {
        return frameByteSize;
    }

    public float[] getFrameMatrix() {
        return frameMatrix;
    }

    public float[] getTextureMatrix() {
        return textureMatrix;
    }

    public void setDrawParams(VideoDrawParams drawParams) {
        // The argument must be non-null because equals is called on it; an equal value skips the
        // recomputation.
        if (!drawParams.equals(this.drawParams)) {
            this.drawParams = drawParams;
            updateMatrices();
        }
    }

    public void setViewSize(Size viewSize) {
        // The argument must be non-null; an equal size skips the recomputation.
        if (!viewSize.equals(this.viewSize)) {
            this.viewSize = viewSize;
            updateMatrices();
        }
    }

    public VideoDrawParams getDrawParams() {
        return drawParams;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getAlignedWidth() {
        return alignedWidth;
    }

    public int getAlignedHeight() {
        return alignedHeight;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public int getColorFormat() {
        return colorFormat;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DecodeParams that = (DecodeParams) o;
        // Equality covers only buffer geometry and format; drawParams, viewSize, rotationAngle and
        // the matrices are ignored, and hashCode uses the same fields so the two stay consistent.
        return width == that.width &&
                height == that.height &&
                alignedWidth == that.alignedWidth &&
                alignedHeight == that.alignedHeight &&
                rotationDegrees == that.rotationDegrees &&
                colorFormat == that.colorFormat &&
                stride == that.stride &&
                sliceHeight == that.sliceHeight;
    }

    @Override
    public int hashCode() {
        return Objects.hash(width, height, alignedWidth, alignedHeight, rotationDegrees, colorFormat, stride, sliceHeight);
    }

    public Size getSize() {
        return size;
    }
}
