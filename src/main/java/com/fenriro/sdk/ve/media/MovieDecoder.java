/*
 * Decodes the video track of a Uri with MediaCodec, fed by an FFmpegMediaExtractor. Frames go to a
 * Surface and are rendered there, to a DecodeCallback as raw buffers, or are released unused,
 * depending on the event passed to create. play opens the extractor and codec on first use and
 * then runs the blocking decode loop on the calling thread until end of stream or until
 * prepare/stopDecoding sets the stop flag. seekTo may be called from another thread: it stores a
 * target that the loop applies under seekLock, and the Listener hears about time range, format
 * changes and seeks.
 */
package com.fenriro.sdk.ve.media;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import mediaformat.FrameRateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

public class MovieDecoder implements VideoSource, AudioDecoder {
    private final static String LOG_TAG = "AndroidMovieDecoder";

    private final Context context;

    private final Uri uri;
    private final Surface surface;
    private final SurfaceEvent.TimestampHolder frameSink;
    private final SurfaceEvent.SurfaceLock surfaceLock;
    private final CallbackEvent.DecodeCallback transformer;
    private final Listener callback;

    private DecodeParams params;

    /**
     * Playable time range; its last value caps every seek target.
     */
    private kotlin.ranges.LongRange clock;
    private FFmpegMediaExtractor extractor;

    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Presentation time in microseconds of the last frame handed out, -1 before the first; the
     * seek decision compares against it.
     */
    private volatile long lastPresentationUs = -1;

    /**
     * Key frame times in microseconds; binarySearch in the loop needs them sorted ascending.
     */
    private List<Long> seekKeyframes = new ArrayList<>();
    private volatile boolean stopped;
    /**
     * -1 means no seek is pending; any other value is consumed and reset by the decode loop.
     */
    private volatile long pendingSeekUs = -1;
    private MediaCodec codec = null;
    /**
     * A single permit serializes seekTo writes with the loop reading and clearing the pending
     * target.
     */
    private final Semaphore seekLock = new Semaphore(1);

    private MovieDecoder(Context context, Uri uri, MediaEvent callbackEvent, Listener callback, FormatListener formatListener, FrameListener frameListener, Format format, boolean autoBuffer) {
        this.context = context;
        this.uri = uri;
        this.callback = callback;

        // A SurfaceEvent selects rendering mode and a CallbackEvent selects buffer mode; for any
        // other event every output field stays null, so decoded buffers are released without
        // rendering.
        if (callbackEvent instanceof SurfaceEvent) {
            Surface tmpSurface = ((SurfaceEvent) callbackEvent).getSurface();
            SurfaceEvent.SurfaceLock tmpSurfaceLock = ((SurfaceEvent) callbackEvent).getLock();
            surface = tmpSurface;
            surfaceLock = tmpSurfaceLock;
            transformer = null;
            frameSink = ((SurfaceEvent) callbackEvent).getTimestampRetriever();
        } else if (callbackEvent instanceof CallbackEvent) {
            transformer = ((CallbackEvent) callbackEvent).getCallback();
            surface = null;
            surfaceLock = null;
            frameSink = null;
        } else {
            transformer = null;
            surface = null;
            frameSink = null;
            surfaceLock = null;
        }
    }

    /**
     * Polls the codec with zero timeouts, so the loop spins instead of blocking. isEndOfFile means
     * the end-of-stream input has been queued, and isEndOfStream means the codec has returned it
     * on the output side, which ends the loop.
     */
    private void runDecodeLoop(FFmpegMediaExtractor extractor, MediaCodec codec) {

        boolean isEndOfFile = false, isEndOfStream = false;
        while (!isEndOfStream) {
            if (stopped) {
                return;
            }

            if (pendingSeekUs != -1) {
                seekLock.acquireUninterruptibly();
                try {
                    // Example: key frames [0, 2000000, 4000000] and last frame 2500000 both search
                    // to -3, so a target of 3000000 skips the seek and decoding simply continues;
                    // a target of 4000000 searches to 2 and forces a seek.
                    long newPosition = Math.min(pendingSeekUs, clock.getLast());
                    // Seek is skipped only when the target lies ahead in the same key frame interval as the last decoded frame.
                    boolean needSeekToClosestKeyFrame = !(lastPresentationUs < newPosition && !seekKeyframes.isEmpty()
                            && Collections.binarySearch(seekKeyframes, newPosition) == Collections.binarySearch(seekKeyframes, lastPresentationUs));
                    if (needSeekToClosestKeyFrame) {
                        extractor.seekTo(newPosition);
                        // Flush drops queued input and output from the old position; clearing
                        // isEndOfFile lets input resume after the stream had already ended.
                        this.codec.flush();
                        isEndOfFile = false;
                    }
                    // Reports the requested target, not the clamped one, and is called even when
                    // no seek was performed.
                    callback.onSeekPerformed(pendingSeekUs);
                    pendingSeekUs = -1;
                } finally {
                    seekLock.release();
                }
            }

            // Feed more data to the decoder.
            if (!isEndOfFile) {
                // No free input buffer means this pass only tries to drain output.
                int inputBufferIndex = codec.dequeueInputBuffer(0);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
                    if (inputBuffer != null) {
                        int chunkSize = extractor.readSamples(inputBuffer);
                        // end of stream
                        if (chunkSize < 0) {
                            // An empty buffer carrying the flag; no more input is queued until a
                            // seek clears isEndOfFile.
                            codec.queueInputBuffer(inputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isEndOfFile = true;
                        } else {
                            // The sample time is read before advance because advance moves the
                            // extractor to the next sample.
                            long presentationTime = extractor.getCurrentSampleTime();
                            codec.queueInputBuffer(inputBufferIndex, 0, chunkSize, presentationTime, 0);
                            extractor.advance();
                        }
                    }
                }
            }

            // Try to get decoded frame
            int index = codec.dequeueOutputBuffer(bufferInfo, 0);
            // params already exists because play builds it before the codec; the codec's stride,
            // slice height and color format replace the assumed layout. Other negative codes, such
            // as try-again, are ignored.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                params.update(format);
                callback.onDecodeParams(params);
            } else if (index >= 0) {
                // The end-of-stream buffer is still passed on so it gets released before the loop
                // exits.
                isEndOfStream = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                onOutputBuffer(codec, index);
            }
        }
    }

    public static MovieDecoder create(Context context, Uri sourcePath, MediaEvent callbackEvent, Listener callback) {
        return new MovieDecoder(context, sourcePath, callbackEvent, callback, null, null, null, true);
    }

    /**
     * A zero-size buffer carries no picture, for example one holding only the end-of-stream flag.
     * In surface mode the timestamp is set under surfaceLock before the buffer is rendered, so the
     * consumer sees the time of the frame that is about to arrive.
     */
    private void onOutputBuffer(MediaCodec codec, int bufferIndex) {
        boolean isNewFrame = bufferInfo.size != 0;
        if (surface != null) {
            if (isNewFrame) {
                surfaceLock.lock();
                try {
                    lastPresentationUs = bufferInfo.presentationTimeUs;
                    frameSink.setTimestamp(lastPresentationUs);
                    codec.releaseOutputBuffer(bufferIndex, true);
                } finally {
                    surfaceLock.unlock();
                }
            } else {
                codec.releaseOutputBuffer(bufferIndex, false);
            }
            return;
        }

        try {
            ByteBuffer buffer = codec.getOutputBuffer(bufferIndex);
            if (isNewFrame && buffer != null) {

                // The buffer index is handed to the callback without being released here; the
                // codec gets it back through releaseOutputBuffer(index). Buffers smaller than
                // getFrameByteSize are released unrendered.
                if(transformer != null && buffer.remaining() >= params.getFrameByteSize()) {
                    transformer.onFrameDecoded(params, bufferIndex, buffer, bufferInfo.presentationTimeUs, bufferInfo.flags);
                } else {
                    codec.releaseOutputBuffer(bufferIndex, false);
                }

                lastPresentationUs = bufferInfo.presentationTimeUs;
            } else {
                // When size is non-zero but the buffer is null, this releases with render set to
                // true.
                codec.releaseOutputBuffer(bufferIndex, isNewFrame);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, " MOVIE.PLAYER onBufferDecoded VIDEO =  ERROR = " + e.getMessage());
        }
    }

    @Override
    public void prepare() {
        // Only raises the flag; the loop notices it at the top of its next pass and play returns
        // FINISHED.
        stopped = true;
    }

    @Override
    public void setVolume(int index) {
        // -1 is ignored. The field is read once into a local so clear nulling it between the check
        // and the call cannot cause a null dereference.
        if (index == -1) return;

        MediaCodec codec = this.codec;
        if (codec != null) {
            codec.releaseOutputBuffer(index, true);
        }
    }

    @Override
    public void releaseOutputBuffer(int index) {
        setVolume(index);
    }

    @Override
    public void stopDecoding() {
        prepare();
    }

    @Override
    public void clear() {
        try {
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (codec != null) {
                codec.release();
                codec = null;
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Error while releasing decoder", e);
        }
    }

    @Override
    public VideoPlayer.PlayState play() {
        // Cleared first so a stop from an earlier run does not end this one at once.
        stopped = false;

        if (extractor == null) {
            try {
                // Compared by reference with Uri.EMPTY and reported as FileNotFoundException, so
                // it goes through the same IOException path as other open failures.
                if (uri == Uri.EMPTY) {
                    throw new FileNotFoundException("Unable to read " + uri);
                }
                extractor = FFmpegMediaExtractor.create(context, uri, true);
                if (extractor == null){
                    throw new IOException("Failed to instantiate extractor");
                }
                MediaFormat format = extractor.getTrackFormat();
                clock = MediaInfoCache.getTimeRange(uri, extractor);

                // Defaults to 30 when the rate is missing or FrameRateUtils returns -1; other
                // rates are truncated, e.g. 29.97 becomes 29.
                int videoFps = 30;
                if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    float fps = FrameRateUtils.getFrameRate(format);
                    if (fps != -1.0f) {
                        videoFps = (int) fps;
                    }
                }

                callback.onFrameReady(clock, videoFps);

                Listener.FormatDrawParams formatParams = callback.getFormatDrawParams();
                params = new DecodeParams(
                        format,
                        formatParams.getDrawParams(),
                        formatParams.getDrawSize()
                );
                // Loaded after DecodeParams, so a failure here also leaves the extractor null and
                // the next play starts again from scratch.
                seekKeyframes = MediaInfoCache.getKeyFrames(uri, extractor);
            } catch (IOException e) {
                Log.w(LOG_TAG, "Error!", e);
                this.extractor = null;
                return VideoPlayer.PlayState.FAILED;
            }
        }

        if (codec == null) {
            MediaFormat format;
            try {
                format = extractor.getTrackFormat();
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                // In buffer mode the codec is asked for semi-planar output, matching the default
                // that DecodeParams assumes before any format change arrives.
                if (surface == null) {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                }
                codec.configure(format, surface, null, 0);
                codec.start();
            } catch (IOException | MediaCodec.CodecException ex) {
                Log.w(LOG_TAG, "Error!", ex);
                // The half-built codec is released and nulled so the next play tries to create it
                // again.
                if (codec != null) {
                    codec.release();
                }
                codec = null;
                return VideoPlayer.PlayState.FAILED;
            }
        }

        try {
            runDecodeLoop(extractor, codec);
        } catch (Exception ex) {
            Log.w(LOG_TAG, "Error!", ex);
            return VideoPlayer.PlayState.FAILED;
        }
        // Returned both at end of stream and after a stop request.
        return VideoPlayer.PlayState.FINISHED;
    }

    @Override
    public void seekTo(long millis) {
        // The value is stored as given and compared in the loop with codec presentation times in
        // microseconds. It takes effect only while play is looping, and a newer call overwrites a
        // target not yet consumed.
        seekLock.acquireUninterruptibly();
        pendingSeekUs = millis;
        seekLock.release();
    }
}
