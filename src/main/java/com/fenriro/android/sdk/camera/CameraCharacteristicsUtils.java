/*
 * Static helpers that read camera2 CameraCharacteristics. Lens facing and sensor orientation fall
 * back to fixed defaults when a key is absent, and a size check tests whether a Size is one of the
 * ImageReader output sizes.
 */
package com.fenriro.android.sdk.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.util.Size;

final class CameraCharacteristicsUtils {

    static int getLensFacing(CameraCharacteristics characteristics) {
        Integer lensFacingFromChar = characteristics.get(CameraCharacteristics.LENS_FACING);
        // A device that reports no LENS_FACING is treated as front-facing.
        return lensFacingFromChar != null ? lensFacingFromChar : CameraCharacteristics.LENS_FACING_FRONT;
    }

    static int getSensorOrientation(CameraCharacteristics characteristics) {
        final Integer orientationFromChar = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Without a SENSOR_ORIENTATION entry, 270 degrees is assumed.
        return orientationFromChar != null ? orientationFromChar : 270;
    }

    // returns true if the size is among the ImageReader output sizes
    static boolean supportsOutputSize(
            StreamConfigurationMap map,
            Size size) {

        final Size[] sizes = map.getOutputSizes(ImageReader.class);
        for (Size aSize : sizes) {
            // Size.equals compares width and height in order, so 1920x1080 matches only a
            // 1920x1080 entry, never 1080x1920.
            if (size.equals(aSize)) {
                return true;
            }
        }
        return false;
    }
}
