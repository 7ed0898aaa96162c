package app.audio.encode;

import android.media.MediaFormat;
import android.net.Uri;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.media.RecordingParams;
import app.render.VideoValidator;
import app.sync.EncoderCallback;
import app.sync.TimelineMapper;

/**
 * Encodes one mp4: video drawn into {@link #getInputSurface()} and, when the audio data has audio,
 * the track the encoder factory makes (plus the microphone when it is among the sources). Order:
 * prepare, start, drain after each frame, finishInput, stop, release.
 * The gate, when given, counts each encoder whose track is in the started muxer; the video encoder
 * releases its first party after each drain and the audio encoder its second after each frame.
 */
public class MediaEncoder implements AudioEncoder.Listener, VideoEncoder.VideoEncoderListener {
    private final VideoValidator errorListener;
    private final RecordingHandler handler;
    private final EncoderFactory encoderFactory;
    private final String outputPath;
    private final AudioEncodeData audioData;
    private final EncoderCallback gate;
    private final long startTimeNs;
    private final float timeScale;
    private final MediaFormat videoFormat;
    private final Size size;

    private Muxer muxer;
    private VideoMediaEncoder videoMediaEncoder;
    private AudioMediaEncoder audioMediaEncoder;
    private VideoEncoder videoThread;
    private AudioEncoder audioEncoder;
    private final List<AudioPuller> pullers = new ArrayList<>();
    private final CountDownLatch videoDone = new CountDownLatch(1);
    private CountDownLatch audioDone = new CountDownLatch(0);
    private CountDownLatch pullersDone = new CountDownLatch(0);
    private long durationMs;

    public MediaEncoder(VideoValidator errorListener, RecordingHandler handler, EncoderFactory encoderFactory,
                        String outputPath, AudioEncodeData audioData, EncoderCallback gate, long startTimeNs,
                        float timeScale, MediaFormat videoFormat, Size size) {
        this.errorListener = errorListener;
        this.handler = handler;
        this.encoderFactory = encoderFactory;
        this.outputPath = outputPath;
        this.audioData = audioData;
        this.gate = gate;
        this.startTimeNs = startTimeNs;
        this.timeScale = timeScale;
        this.videoFormat = videoFormat;
        this.size = size;
    }

    private class GateReporter implements EncoderCallback {
        private final boolean video;

        GateReporter(boolean video) {
            this.video = video;
        }

        @Override public void arrive() { gate.arrive(); }
        @Override public void armGate() { gate.armGate(); }
        @Override public void awaitGate() { gate.awaitGate(); }
        @Override public void releaseFirst() { gate.releaseFirst(); }
        @Override public void releaseSecond() { gate.releaseSecond(); }

        @Override
        public void onMuxerStarted() {
            arrive();
        }

        @Override
        public void onFrameWritten() {
            if (!video) {
                releaseSecond();
            }
        }

        @Override
        public void onDrainComplete() {
            if (video) {
                releaseFirst();
            }
        }
    }

    /**
     * Opens the muxer and both codecs; the input surface exists after this.
     */
    public void prepare() throws IOException {
        boolean withAudio = audioData.getHasAudio();
        Uri extra = audioData.getExtraAudio();
        muxer = new Muxer(outputPath, withAudio ? 2 : 1, Uri.EMPTY.equals(extra) ? null : extra.getPath());
        videoMediaEncoder = new VideoMediaEncoder(muxer, gate == null ? null : new GateReporter(true), videoFormat, size, RecordingParams.getVideoFrameRate());
        videoMediaEncoder.startEncoder();
        if (withAudio) {
            audioMediaEncoder = new AudioMediaEncoder(muxer, gate == null ? null : new GateReporter(false));
            audioMediaEncoder.prepareCodec();
            audioDone = new CountDownLatch(1);
        }
    }

    public Surface getInputSurface() {
        return videoMediaEncoder.getInputSurface();
    }

    /**
     * Where sources write their samples once started, or null without an audio track.
     */
    public BufferSink getAudioSink() {
        return audioEncoder == null ? null : audioEncoder.getSource();
    }

    /**
     * Starts the video drain thread, the audio producer and the microphone capture.
     */
    public void start() {
        videoThread = VideoEncoder.create(videoMediaEncoder, this);
        if (audioMediaEncoder == null) {
            return;
        }
        audioEncoder = encoderFactory.createEncoder(audioMediaEncoder, this);
        List<AudioSource> mics = new ArrayList<>();
        for (AudioSource source : audioData.getSources()) {
            if (source.isMic() && audioEncoder.getSource() != null) {
                mics.add(source);
            }
        }
        pullersDone = new CountDownLatch(mics.size());
        for (AudioSource mic : mics) {
            AudioPuller puller = AudioPuller.create(audioEncoder.getSource(), new AudioPuller.RecordingListener() {
                @Override
                public void onRecordingStarted() {
                    if (handler != null) {
                        handler.sendStart(0);
                    }
                }

                @Override
                public void onRecordingStopped() {
                    pullersDone.countDown();
                }
            }, startTimeNs, timeScale, mic.getUuid(), ((AudioSource.Mic) mic).getEchoCanceler(), IDENTITY_TIMELINE);
            puller.requestStart();
            pullers.add(puller);
        }
    }

    /**
     * Asks the video thread to write out what the codec has encoded so far.
     */
    public void drain() {
        if (videoThread != null) {
            videoThread.requestSingleFrame();
        }
    }

    /**
     * No more input: the microphone stops at the current time and a producer fed through its buffer
     * sink is told to end its track.
     */
    public void finishInput() {
        long stopAt = System.nanoTime();
        for (AudioPuller puller : pullers) {
            puller.requestStop(stopAt);
        }
        if (audioEncoder != null && audioEncoder.getSource() != null) {
            await(pullersDone);
            audioEncoder.start();
        }
    }

    /**
     * Ends the video stream and waits until both tracks are written and the file is finished.
     */
    public void stop() {
        if (videoThread != null) {
            videoThread.requestEndOfStream();
            await(videoDone);
        }
        if (audioEncoder != null) {
            audioEncoder.join();
            await(audioDone);
        }
        if (handler != null) {
            handler.sendVideoInfo(new RecordedVideoInfo(durationMs, outputPath));
            handler.sendFileSaved(outputPath);
        }
    }

    /**
     * Drops the encoding: the audio producer is cancelled and the file is closed as it is.
     */
    public void abort() {
        if (audioEncoder != null) {
            audioEncoder.cancel();
        }
        if (muxer != null) {
            muxer.abort();
        }
    }

    public void release() {
        if (muxer != null && !muxer.isStopped()) {
            muxer.abort();
        }
        if (videoMediaEncoder != null) {
            videoMediaEncoder.close();
        }
        if (audioMediaEncoder != null) {
            audioMediaEncoder.close();
        }
    }

    @Override
    public void onComplete() {
        audioDone.countDown();
    }

    /**
     * The video thread calls this when a drain failed; it has quit.
     */
    @Override
    public void onFrameEncoded() {
        IllegalStateException error = new IllegalStateException("Cannot drain video encoder");
        if (errorListener != null) {
            errorListener.onError(true, new File(outputPath), error);
        }
        if (handler != null) {
            handler.sendError(error);
        }
        videoDone.countDown();
    }

    @Override
    public void onStreamEnded(long durationMs) {
        this.durationMs = durationMs;
        videoDone.countDown();
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static final TimelineMapper IDENTITY_TIMELINE = new TimelineMapper() {
        @Override
        public long map(long positionNs) {
            return positionNs;
        }

        @Override
        public boolean isFrameAccepted(long timestampNs) {
            return true;
        }

        @Override
        public void registerFrame(long timestampNs) {
        }
    };
}
