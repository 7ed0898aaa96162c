/*
 * Builds the column-major 4x4 matrices used for drawing video: a scale that fits or fills the
 * view, a texture transform that selects the crop rectangle, and rotations about the texture
 * center. DecodeParams combines them, resetting a matrix to identity before applyCrop and then
 * calling composeRotation so the rotation is applied last.
 */
package com.fenriro.sdk.ve.media;

import android.graphics.RectF;
import android.opengl.Matrix;
import android.util.Size;

import com.fenriro.sdk.ve.data.VideoDrawParams;
import com.fenriro.sdk.ve.data.VideoScaleType;

import matrix.MatrixUtils;

public final class TransformMatrices {
    /**
     * Translating by +0.5 and later by -0.5 around a rotation makes it turn about (0.5, 0.5)
     * instead of the origin.
     */
    private static final float[] centerMatrix = MatrixUtils.identity();

    static {
        Matrix.translateM(
                centerMatrix,
                0,
                0.5f,
                0.5f,
                0.0f
        );
    }

    private static final float[] uncenterMatrix = MatrixUtils.identity();

    static {
        Matrix.translateM(
                uncenterMatrix,
                0,
                -0.5f,
                -0.5f,
                0.0f
        );
    }

    /**
     * Aspect ratio comes from the cropped size and is inverted for a quarter turn. CenterCrop
     * stretches one axis beyond 1 to fill; otherwise one axis shrinks below 1 to fit. Example:
     * 1920x1080 at 0 degrees in a square view gives image aspect 1.778, so CenterCrop sets sx =
     * 1.778, while the other type sets sy = 0.5625.
     */
    public static void computeFitMatrix(VideoDrawParams drawParams, int rotation, Size originalSize, double aspectRatio, float[] destMatrix) {
        final RectF normalizedCropBounds = drawParams.getNormalizedCropRect();
        final double width = originalSize.getWidth() * normalizedCropBounds.width();
        final double height = originalSize.getHeight() * normalizedCropBounds.height();
        final boolean isQuaterTurn = (rotation == 90 || rotation == 270);
        final double imageAspectRatio = isQuaterTurn ? (height / width) : (width / height);

        double sx = 1.0f;
        double sy = 1.0f;
        final boolean isCenterCrop = drawParams.getScaleType() instanceof VideoScaleType.CenterCrop;
        if ((isCenterCrop && aspectRatio < imageAspectRatio) ||
                (!isCenterCrop && aspectRatio > imageAspectRatio)) {
            sx = imageAspectRatio / aspectRatio;
        } else {
            sy = aspectRatio / imageAspectRatio;
        }
        // destMatrix is fully overwritten, so its previous contents do not matter.
        Matrix.setIdentityM(destMatrix, 0);
        Matrix.scaleM(destMatrix, 0, (float) sx, (float) sy, 1);
    }

    /**
     * Overwrites destMatrix with center * rotation by the negated angle * uncenter, discarding
     * what it held.
     */
    public static void applyRotation(float[] destMatrix, int rotation) {
        final float[] rotationMatrix = new float[16];
        final float[] temp = new float[16];

        Matrix.setIdentityM(rotationMatrix, 0);
        Matrix.setRotateM(rotationMatrix, 0, -rotation, 0, 0, 1.f);

        Matrix.multiplyMM(temp, 0, centerMatrix, 0, rotationMatrix, 0);
        Matrix.multiplyMM(destMatrix, 0, temp, 0, uncenterMatrix, 0);
    }

    /**
     * Prepends the centered rotation to the existing matrix: dest = center * R * uncenter * dest.
     */
    public static void composeRotation(float[] destMatrix, int rotation) {
        final float[] rotationMatrix = MatrixUtils.identity();
        final float[] centeredMatrix = MatrixUtils.identity();
        final float[] decenteredMatrix = MatrixUtils.identity();

        Matrix.setRotateM(rotationMatrix, 0, -rotation, 0.0f, 0.0f, 1.0f);
        Matrix.multiplyMM(centeredMatrix, 0, centerMatrix, 0, rotationMatrix, 0);
        Matrix.multiplyMM(decenteredMatrix, 0, centeredMatrix, 0, uncenterMatrix, 0);
        // multiplyMM results are undefined when the output overlaps an input, so the product goes
        // to a scratch array and is copied back.
        Matrix.multiplyMM(centeredMatrix, 0, decenteredMatrix, 0, destMatrix, 0);
        System.arraycopy(centeredMatrix, 0, destMatrix, 0, 16);
    }

    /**
     * Post-multiplies a translate and then a scale, mapping the unit square onto the crop rect
     * with y measured from the bottom. Example: rect (0.25, 0.1, 0.75, 0.6) maps (0,0) to (0.25,
     * 0.4) and (1,1) to (0.75, 0.9).
     */
    public static void applyCrop(VideoDrawParams drawParams, float[] destMatrix) {
        final RectF normalizedCropBounds = drawParams.getNormalizedCropRect();
        Matrix.translateM(destMatrix, 0, normalizedCropBounds.left, 1 - normalizedCropBounds.bottom, 0);
        Matrix.scaleM(destMatrix, 0, normalizedCropBounds.width(), normalizedCropBounds.height(), 1);
    }
}
