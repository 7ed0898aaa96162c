/*
 * Builds the surface-fed video encoder. It picks a codec for the given or a default baseline
 * format, configures it, exposes its input Surface for rendering and relies on BaseMediaEncoder
 * for draining. startEncoder must run before getInputSurface returns a surface or any drain is
 * attempted. Every drain also notifies the callback, and end of stream is signalled on the codec
 * itself because input arrives through the surface.
 */
package app.audio.encode;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.io.IOException;

import app.media.MediaUtils;
import app.media.RecordingParams;
import app.sync.EncoderCallback;

class VideoMediaEncoder extends BaseMediaEncoder {
    private final MediaFormat format;
    private Surface inputSurface;

    VideoMediaEncoder(Muxer muxer, EncoderCallback listener, MediaFormat preferFormat, Size outputSize, float renderFramesPerSecond) {
        super(muxer, listener);
        // A null preferred format falls back to a baseline format built from the output size and
        // frame rate.
        this.format = preferFormat == null ? RecordingParams.createBaselineVideoFormat(outputSize, renderFramesPerSecond) : preferFormat;
    }

    @Override
    protected boolean isAudio() {
        return false;
    }

    private String describeError(MediaCodec.CodecException e) {
        String failure = "MediaCodec exception:\nDiagnostic info: " + e.getDiagnosticInfo();
        // getErrorCode exists only from API 23, so older devices log the diagnostic info alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            failure += "\nError code: " + e.getErrorCode();
        }
        return failure;
    }

    private MediaCodec createCodec(MediaFormat format) {
        Log.d("MediaEncoderVideo", "Create encoder with format = " + format);
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodec encoder = null;

        // Try to find an encoder for the format
        try {
            // findEncoderForFormat yields null when no codec matches. Any failure caught here is
            // logged and left to the mime-type fallback below.
            encoder = MediaCodec.createByCodecName(codecList.findEncoderForFormat(format));
            Log.d("MediaEncoderVideo", "Created encoder with format = " + encoder.getName());
        } catch (MediaCodec.CodecException | IOException | NullPointerException e) {
            String availableCodecs = MediaUtils.describeCodecs(codecList);
            Log.d("MediaEncoderVideo", "Error while creating encoder by codecName and format = " + format + ".\n Supported media codecs = [" + availableCodecs + "\n]", e);
        }

        // Try by mime
        if (encoder == null) {
            String mimeType = format.getString(MediaFormat.KEY_MIME);
            try {
                Log.d("MediaEncoderVideo", "Trying to create encoder by mime type = " + mimeType);
                encoder = MediaCodec.createEncoderByType(mimeType);

                // An encoder that does not support the format is kept anyway; only a warning is
                // logged.
                if (!MediaUtils.isVideoFormatSupported(encoder, format)) {
                    Log.w("MediaEncoderVideo", "Video Encoding might cause issues: encoder "
                            + encoder.getName()
                            + " does not support MediaFormat = " + format);
                }
            } catch (MediaCodec.CodecException | IOException e) {
                Log.e("MediaEncoderVideo", "Error while creating encoder by type = " + mimeType, e);
            }
        }

        // Null when both attempts failed, which startEncoder turns into IllegalStateException.
        return encoder;
    }

    public void startEncoder() {
        codec = createCodec(format);
        if (codec == null) {
            throw new IllegalStateException("Failed to create encoder");
        }

        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface has to be created after configure and before start.
            inputSurface = codec.createInputSurface();
            codec.start();
        } catch (MediaCodec.CodecException e) {
            // A recoverable error gets one retry: stop, reconfigure, replace the surface and start
            // again. A failure during the retry propagates to the caller.
            if (e.isRecoverable()) {
                codec.stop();
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                if (inputSurface != null) {
                    inputSurface.release();
                }
                inputSurface = codec.createInputSurface();
                codec.start();
            } else {
                Log.e("MediaEncoderVideo", describeError(e));
                throw e;
            }
        }
    }

    @Override
    public void close() {
        // The surface is released before super.close() stops the codec.
        if (inputSurface != null) {
            inputSurface.release();
        }
        super.close();
    }

    @Override
    boolean drainEncoder(DrainMode mode) {
        boolean result = super.drainEncoder(mode);

        // The callback runs after every drain, whatever drainEncoder returned.
        if (listener != null) {
            listener.onDrainComplete();
        }
        return result;
    }

    Surface getInputSurface() {
        return inputSurface;
    }

    @Override
    protected boolean needsEndSignal() {
        // True because frames arrive through the input surface, where end of stream has to be
        // signalled with signalEndOfInputStream.
        return true;
    }
}
