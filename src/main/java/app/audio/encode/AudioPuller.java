/*
 * Captures microphone audio with AudioRecord on a handler thread and delivers timestamped buffers
 * to a BufferSink under one source uuid. requestStart posts the message that builds and starts the
 * recorder. Each periodic notification then reads one buffer and trims any leading part that falls
 * before the timeline-mapped start. It emits the result directly or, when the speed factor is
 * outside 0.95–1.05, queues it to a ProcessingThread whose output is emitted from that thread.
 * Presentation time lives in the volatile position field on the System.nanoTime scale and advances
 * by each emitted buffer's duration. Once it reaches the stop position set through requestStop,
 * the recorder and effects are released, the processing thread gets its end marker, the listener
 * is told and the handler thread quits.
 */
package app.audio.encode;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Message;
import android.os.ParcelUuid;

import com.fenriro.sdk.core.encoding.CoreAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.android.TimeUtils;
import app.media.RecordingParams;
import app.media.SimpleAudioSamplesHolder;
import app.media2.Rational;
import app.sync.TimelineMapper;
import app.thread.HandlerBase;
import app.thread.HandlerThreadTask;

/**
 * Pulls audio data from the microphone and passes it to a {@link BufferSink}.
 */
public class AudioPuller extends HandlerBase<AudioPuller.PullerThread> {
    private static final int MSG_START = 1;
    private static final int MSG_STOP = 2;

    static AudioPuller create(
            BufferSink sink,
            RecordingListener listener,
            long startTime,
            float speedFactor,
            ParcelUuid uuid,
            boolean useEffects,
            TimelineMapper timeline) {
        return new PullerThread(sink, listener, startTime, speedFactor, uuid, useEffects, timeline).startAndGetHandler();
    }

    void requestStop(long stopTimestamp) {
        // Message arguments are ints, so the 64-bit stop timestamp is split into high and low
        // halves and rejoined with combine in handleMessage.
        sendMessage(obtainMessage(MSG_STOP, HandlerBase.high(stopTimestamp), HandlerBase.low(stopTimestamp)));
    }

    void requestStart() {
        sendMessage(obtainMessage(MSG_START));
    }

    @Override
    public void handleMessage(Message msg) {
        PullerThread task = getTask();
        if (task == null) {
            return;
        }

        switch (msg.what) {
            case MSG_START:
                task.startCapture();
                break;
            case MSG_STOP:
                task.setStopPosition(combine(msg.arg1, msg.arg2));
                break;
            default:
                throw new IllegalArgumentException("Unknown Message " + msg.what);
        }
    }

    private AudioPuller(PullerThread puller) {
        super(puller);
    }

    interface RecordingListener {
        void onRecordingStarted();
        void onRecordingStopped();
    }

    /**
     * The 128-byte endMarker buffer enqueued by stopRecording ends the loop and marks the end of
     * input.
     */
    static class ProcessingThread extends Thread {
        /**
         * Handle returned by initRealtimeProcessor, passed on every processor call.
         */
        private final int handle;
        private final PullerThread puller;

        /**
         * Unbounded queue: the capture callback adds with offer, which never blocks, and run()
         * removes.
         */
        private final BlockingQueue<ByteBuffer> queue = new LinkedBlockingQueue<>();
        /**
         * Only its identity matters: run() compares polled buffers against it with ==, so another
         * buffer with equal contents is processed as ordinary audio.
         */
        final ByteBuffer endMarker = ByteBuffer.allocateDirect(128).order(ByteOrder.nativeOrder());

        ProcessingThread(int handle, PullerThread puller) {
            this.handle = handle;
            this.puller = puller;
        }

        public void enqueue(ByteBuffer buffer) {
            queue.offer(buffer);
        }

        @Override
        public void run() {
            while (true) {
                ByteBuffer src = queue.poll();
                if (src != null) {
                    ArrayList<ByteBuffer> processed = new ArrayList<>();
                    boolean last = src == endMarker;
                    // The list is emitted after every call, including the final pass with the end
                    // marker, before the loop exits.
                    CoreAudioProcessor.a(handle, processed, src, last);
                    puller.emitBuffers(processed);
                    if (last) {
                        break;
                    }
                }
            }
        }
    }


    static class PullerThread extends HandlerThreadTask<AudioPuller> {
        private static final int sampleRate = RecordingParams.getSampleRate();
        private static final int channelConfig = RecordingParams.getChannelMask();
        private static final int channelCount = RecordingParams.getChannelCount();
        private static final int audioFormat = RecordingParams.getSampleSize();
        private static final int bytesPerSample = RecordingParams.getBytesPerSample();

        private final BufferSink sink;
        private final long startTime;
        /**
         * Reciprocal of the speed factor. For example, a factor of 2.0 gives 0.5, halving the
         * capture latency added to position on the first callback.
         */
        private final double timeScale;
        private final ParcelUuid uuid;
        private final boolean useEffects;
        /**
         * Null when the speed factor lies within 0.95–1.05, which selects direct emission through
         * emitBuffer.
         */
        private final ProcessingThread processorThread;
        private final RecordingListener listener;
        private int bufferSize;
        /**
         * Written on the handler side and, through emitBuffers, on the processing thread, so it is
         * volatile.
         */
        private volatile long position; // presentation time
        /**
         * Long.MAX_VALUE means no stop has been requested, so the position checks never fire.
         */
        private volatile long stopPosition = Long.MAX_VALUE; // presentation time
        private final TimelineMapper timeline;
        private AudioRecord recorder;
        private AudioEffect aec;
        private AudioEffect ns;

        PullerThread(
                BufferSink sink,
                RecordingListener listener,
                long startTime,
                float speedFactor,
                ParcelUuid uuid,
                boolean useEffects,
                TimelineMapper timeline) {
            super("AudioPullerThread");
            this.sink = sink;
            this.startTime = startTime;
            this.position = startTime;
            this.timeScale = 1.0 / speedFactor;
            this.uuid = uuid;
            this.useEffects = useEffects;
            this.timeline = timeline;
            // Example: 1.03 keeps normal speed with no processor thread, while 0.9 or 1.2 starts
            // one.
            boolean changeSpeed = speedFactor < .95f || speedFactor > 1.05f;
            if (changeSpeed) {
                int handle = CoreAudioProcessor.initRealtimeProcessor(RecordingParams.getChannelCount(), RecordingParams.getSampleRate(), speedFactor);
                processorThread = new ProcessingThread(handle, this);
                processorThread.start();
            } else {
                processorThread = null;
            }
            this.listener = listener;
        }

        private ByteBuffer trimBuffer(ByteBuffer buf, long skip) {
            // skip is a duration on the position scale, converted to bytes. The drop test compares
            // it with bufferSize, the size of every captured buffer.
            int bytesToSkip = RecordingParams.bytesForDuration(skip);
            if (bufferSize <= bytesToSkip) {
                // drop buffer
                return null;
            } else {
                ByteBuffer trimmed = ByteBuffer
                        .allocateDirect(bufferSize - bytesToSkip)
                        .order(ByteOrder.nativeOrder());
                // Copies from byte offset bytesToSkip to the end; for example, 16000 bytes with
                // 1920 to skip yields a 14080-byte buffer. Both buffers are rewound so remaining()
                // gives their full sizes.
                buf.position(bytesToSkip);
                trimmed.put(buf);
                trimmed.rewind();
                buf.rewind();
                return trimmed;
            }
        }

        /**
         * Runs on the processing thread. Each buffer gets the current position as its timestamp,
         * and then position advances by that buffer's duration.
         */
        private void emitBuffers(List<ByteBuffer> byteBuffers) {
            if (byteBuffers.size() > 0) {
                for (int i = 0; i < byteBuffers.size(); i++) {
                    ByteBuffer src = byteBuffers.get(i);
                    sink.write(uuid, new SimpleAudioSamplesHolder(new Rational(position, TimeUtils.secondsToNanos(1.0)), src));
                    long frames = RecordingParams.framesToNanos(src.limit());
                    position += frames;
                    if (position >= stopPosition) {
                        // Stopping is routed through the handler. The posted message calls
                        // setStopPosition, which finds position at or past stopPosition and calls
                        // stopRecording. Buffers left in this list are dropped.
                        getHandler().requestStop(stopPosition);
                        break;
                    }
                }
            }
        }

        /**
         * Direct path used when there is no processor thread; here stopRecording is called as soon
         * as position reaches stopPosition.
         */
        private void emitBuffer(ByteBuffer src) {
            sink.write(uuid, new SimpleAudioSamplesHolder(new Rational(position, TimeUtils.secondsToNanos(1.0)), src));
            long frames = RecordingParams.framesToNanos(src.limit());
            position += frames;
            if (position >= stopPosition) {
                stopRecording();
            }
        }

        private void stopRecording() {
            if (recorder != null) {
                // The listener is detached first, so no further periodic reads reach a recorder
                // about to be released.
                recorder.setRecordPositionUpdateListener(null);
                recorder.stop();
                recorder.release();
                if (aec != null) {
                    aec.release();
                    aec = null;
                }
                if (ns != null) {
                    ns.release();
                    ns = null;
                }
            }
            if (processorThread != null) {
                // feed the end
                processorThread.enqueue(processorThread.endMarker);
            }
            // The listener is told after the end marker is queued; the processing thread then
            // finishes its last buffers on its own.
            listener.onRecordingStopped();
            quit();
        }

        @Override
        protected AudioPuller createHandler() {
            return new AudioPuller(this);
        }

        void setStopPosition(long stopPosition) {
            this.stopPosition = stopPosition;
            // Handles a stop time already behind the current position; otherwise the next emitted
            // buffer that reaches it stops recording.
            if (position >= stopPosition) {
                stopRecording();
            }
        }

        void startCapture() {
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

            final int periodFrames = 4_000;
            bufferSize = bytesPerSample * periodFrames * channelCount;

            int periodInFrames = periodFrames;

            // Example: 2 bytes per sample and 2 channels give 2 × 4000 × 2 = 16000 bytes. If
            // getMinBufferSize returns 20000, the period becomes 20000 / 4 = 5000 frames and the
            // buffer 20000 bytes, so one notification period roughly matches one buffer.
            if (bufferSize < minBufferSize) {
                periodInFrames = minBufferSize / (bytesPerSample * channelCount);

                bufferSize = minBufferSize;
            }

            // Voice communication source when echo cancellation and noise suppression are used
            final int audioSource = useEffects ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;

            recorder = new AudioRecord(
                    audioSource,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    bufferSize
            );

            if (useEffects) {
                // create returns null when the device lacks the effect, so each effect is enabled
                // only if present.
                aec = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                if (aec != null) {
                    aec.setEnabled(true);
                }
                ns = NoiseSuppressor.create(recorder.getAudioSessionId());
                if (ns != null) {
                    ns.setEnabled(true);
                }
            }

            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord Initialization failed: " + recorder.getState());
            }

            recorder.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {

                private boolean firstCallback = true;
                private long lastTimestamp = -1L;

                @Override
                public void onMarkerReached(AudioRecord recorder) {
                    // Nothing
                }

                @Override
                public void onPeriodicNotification(AudioRecord recorder) {
                    long nowNs = System.nanoTime();
                    if (firstCallback) {
                        // startTime must be a System.nanoTime value. The delay until the first
                        // notification is scaled by timeScale; for example, 40 ms at speed factor
                        // 2.0 adds 20 ms to position.
                        long latencyNs = nowNs - startTime;
                        position += Math.round(latencyNs * timeScale);
                        firstCallback = false;

                        listener.onRecordingStarted();
                    }

                    long pair = timeline.map(position);
                    // Only the first mapped value is kept, so later callbacks measure
                    // desynchronization against that fixed time. As position advances, the gap
                    // shrinks, and trimming stops once it is no longer positive.
                    if (lastTimestamp == -1) {
                        lastTimestamp = pair;
                    }

                    long desynchronization = lastTimestamp - position;

                    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder());
                    // read(ByteBuffer, int) leaves the buffer's position at 0, so remaining()
                    // later equals bufferSize.
                    recorder.read(byteBuffer, bufferSize);

                    ByteBuffer trimmed = desynchronization > 0
                            ? trimBuffer(byteBuffer, desynchronization)
                            : byteBuffer
                    ;

                    if (desynchronization > 0) {
                        // trimBuffer rewinds byteBuffer, so the difference is the number of bytes
                        // cut. When the whole buffer is dropped, its full length counts.
                        int bytesSkipped = byteBuffer.remaining() - (trimmed != null ? trimmed.remaining() : 0);

                        // Advancing position by the dropped audio keeps later timestamps in step
                        // with capture time.
                        position += RecordingParams.framesToNanos(bytesSkipped);
                    }

                    if (trimmed == null) {
                        // skip frame
                        return;
                    }

                    // With a processor thread the buffer is only queued; emitBuffers assigns its
                    // timestamp later.
                    if (processorThread != null) {
                        processorThread.enqueue(trimmed);
                    } else {
                        emitBuffer(trimmed);
                    }
                }
            });

            // Send an event every `frames`
            recorder.setPositionNotificationPeriod(periodInFrames);

            recorder.startRecording();

            // The bytes from this read are discarded and never reach the sink.
            byte[] initBuffer = new byte[bufferSize];
            // Warm up the read process
            recorder.read(initBuffer, 0, bufferSize);
        }
    }
}
