/*
 * Inspects platform MediaCodec encoders: lists installed codecs with their MIME types, reads a
 * format's frame rate whether it was stored as a float or an int, and judges whether an encoder
 * can take a video MediaFormat. The support check reads width, height, MIME type and frame rate
 * from the format and logs the encoder's capability ranges. It then accepts the format if any one
 * of three capability queries says yes.
 */
package app.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.Range;

import java.util.Arrays;

public class MediaUtils {

    /**
     * Builds one line per codec, each preceded by a newline, giving the index, the name and the
     * supported MIME types.
     */
    public static String describeCodecs(MediaCodecList mediaCodecList) {
        StringBuilder builder = new StringBuilder();

        MediaCodecInfo[] codecs = mediaCodecList.getCodecInfos();

        for (int i = 0; i < codecs.length; ++i) {
            MediaCodecInfo codecInfo = codecs[i];
            String types[] = codecInfo.getSupportedTypes();

            builder.append("\n").append(i).append(" - ").append(codecInfo.getName()).append("; ").append(Arrays.toString(types));
        }

        return builder.toString();
    }

    public static boolean isVideoFormatSupported(MediaCodec videoEncoder, MediaFormat format) {
        String type = format.getString(MediaFormat.KEY_MIME);
        float frameRate = getFrameRate(format);
        final float FALLBACK_FRAME_RATE = 30;
        // getFrameRate returns -1 when the rate can't be read, so 30 fps is assumed for the
        // size-and-rate check.
        if (frameRate == -1) {
            frameRate = FALLBACK_FRAME_RATE;
        }
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);

        Log.d(MediaUtils.class.getSimpleName(), "Check video codec encoding capabilities. \n media format = " + format + "\n type = " + type + ", width = " + width + ", height = " + height + ", frame rate = " + frameRate);

        MediaCodecInfo codecInfo = videoEncoder.getCodecInfo();
        MediaCodecInfo.CodecCapabilities encoderCaps;
        try {
            // Throws IllegalArgumentException when the codec does not handle this MIME type, which
            // counts as unsupported.
            encoderCaps = codecInfo.getCapabilitiesForType(type);
        } catch (IllegalArgumentException e) {
            Log.e(MediaUtils.class.getSimpleName(), "Cannot get codec capabilities by type = " + type, e);
            return false;
        }
        MediaCodecInfo.VideoCapabilities videoCaps = encoderCaps.getVideoCapabilities();

        // This range and the size ranges below are only logged and take no part in the result.
        Range<Integer> frameRates = videoCaps.getSupportedFrameRates();
        Range<Double> allowedFrameRates;
        try {
            // A size the codec cannot encode throws here; null is then logged in place of the
            // range.
            allowedFrameRates = videoCaps.getSupportedFrameRatesFor(width, height);
        } catch (IllegalArgumentException e) {
            Log.w(MediaUtils.class.getSimpleName(), "Cannot get supported frame rates by size : width = " + width + ", height = " + height, e);
            allowedFrameRates = null;
        }

        Range<Integer> sizeHeights = videoCaps.getSupportedHeights();
        Range<Integer> sizeWidths = videoCaps.getSupportedWidths();
        Range<Double> achievableFrameRates;
        // getAchievableFrameRatesFor and getMaxSupportedInstances need API 23 (M), so older
        // devices log null or a placeholder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                achievableFrameRates = videoCaps.getAchievableFrameRatesFor(width, height);
            } catch (IllegalArgumentException e) {
                Log.w(MediaUtils.class.getSimpleName(), "Cannot get supported frame rates by size : width = " + width + ", height = " + height, e);
                achievableFrameRates = null;
            }
        } else {
            achievableFrameRates = null;
        }
        String maxInstances;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            maxInstances = "" + encoderCaps.getMaxSupportedInstances();
        } else {
            maxInstances = "not available";
        }

        Log.v(MediaUtils.class.getSimpleName(), "Supported video capabilities: \n frame rates range = " + frameRates + "\n frame rates by size = " + allowedFrameRates + "\n heights range = " + sizeHeights + "\n widths range = " + sizeWidths + "\n achievable frame rates = " + achievableFrameRates + "\n max supported instances = " + maxInstances);

        boolean formatSupported;
        try {
            formatSupported = encoderCaps.isFormatSupported(format);
        } catch (IllegalArgumentException e) {
            Log.w(MediaUtils.class.getSimpleName(), "Cannot check if format is supported. Format = " + format, e);
            formatSupported = false;
        }

        boolean sizeAndRateSupported = videoCaps.areSizeAndRateSupported(width, height, frameRate);
        boolean sizeSupported = videoCaps.isSizeSupported(width, height);

        Log.v(MediaUtils.class.getSimpleName(), "Codec = " + codecInfo.getName() + " has support:\n full media format = " + formatSupported + "\n video size and frame rate = " + sizeAndRateSupported + "\n video size = " + sizeSupported);

        // Any single check passing is enough: for example, a codec that supports the size but not
        // the frame rate still makes this return true.
        return sizeAndRateSupported || formatSupported || sizeSupported;
    }

    /**
     * Returns -1 when the rate can be read neither as a float nor as an int.
     */
    public static float getFrameRate(MediaFormat mediaFormat) {
        float frameRate;
        try {
            frameRate = mediaFormat.getFloat(MediaFormat.KEY_FRAME_RATE);
        } catch (ClassCastException e) {
            try {
                int intFrameRate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                frameRate = intFrameRate;
            } catch (Throwable ex) {
                Log.e(MediaUtils.class.getSimpleName(), "Unknown value type of 'MediaFormat.KEY_FRAME_RATE'", ex);
                frameRate = -1;
            }
        }
        return frameRate;
    }
}
