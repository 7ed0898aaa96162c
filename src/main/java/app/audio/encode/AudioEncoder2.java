/*
 * Runs audio mixing and encoding on its own handler thread. write() posts each uuid-tagged sample
 * as a message, and the handler thread passes it to an AudioMixer. The mixer's output callback
 * converts each mixed sample's timestamp to microseconds and hands the buffer to the
 * AudioEncoder.Sink. Messages are handled in posting order, so the drain message posted by start()
 * runs after every frame written before it. That drain ends the sink, notifies the listener and
 * quits the thread.
 */
package app.audio.encode;

import android.os.Message;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.android.TimeUtils;
import app.media.AudioMixer;
import app.media.AudioSample;
import app.thread.HandlerBase;
import app.thread.HandlerThreadTask;

class AudioEncoder2 extends HandlerBase<AudioEncoder2.EncodeTask>
        implements BufferSink, AudioEncoder {
    private static final int MSG_ADD_FRAME = 1;
    private static final int MSG_DRAIN = 2;

    static AudioEncoder2 create(
            AudioEncoder.Sink sink,
            Listener listener,
            List<AudioSource> sources) {

        return new EncodeTask(sink, listener, sources).startAndGetHandler();
    }

    @Override
    public BufferSink getSource() {
        return this;
    }

    @Override
    public void start() {
        // This call only queues the drain message; because the queue is ordered, frames posted
        // earlier are mixed first.
        sendMessage(obtainMessage(MSG_DRAIN));
    }

    @Override
    public void join() {
    }

    @Override
    public void write(ParcelUuid uuid, AudioSample sample) {
        // The uuid and sample travel together in a FrameMessage and are mixed later on the handler
        // thread, not during this call.
        sendMessage(obtainMessage(MSG_ADD_FRAME, new FrameMessage(uuid, sample)));
    }

    @Override
    public void handleMessage(Message msg) {
        EncodeTask task = getTask();
        // A handler that no longer has a task drops the message.
        if (task == null) {
            return;
        }

        switch (msg.what) {
            case MSG_ADD_FRAME: {
                task.addFrame((FrameMessage) msg.obj);
            }
            break;
            case MSG_DRAIN:
                task.drain();
                task.quit();
                break;
            default:
                throw new IllegalArgumentException("Unknown Message " + msg.what);
        }
    }

    private static class FrameMessage {
        final ParcelUuid uuid;
        final AudioSample frame;

        public FrameMessage(ParcelUuid uuid, AudioSample frame) {
            this.uuid = uuid;
            this.frame = frame;
        }
    }

    private AudioEncoder2(EncodeTask task) {
        super(task);
    }

    static class EncodeTask extends HandlerThreadTask<AudioEncoder2> {
        private final AudioEncoder.Sink sink;
        private final AudioEncoder.Listener listener;
        private final AudioMixer mixer;

        EncodeTask(AudioEncoder.Sink sink, AudioEncoder.Listener listener, List<AudioSource> sources) {
            super("EncoderThreadAudio");
            this.sink = sink;
            this.listener = listener;

            // If any source is a microphone, microphones get weight 1.0 and every other source
            // gets 0.125. For example, a mic plus one other source gives weights 1.0 and 0.125,
            // while two non-mic sources both get 1.0.
            boolean mixWithPriority = false;
            for (AudioSource s : sources) {
                if (s.isMic()) {
                    mixWithPriority = true;
                    break;
                }
            }

            List<AudioMixer.Source> mixerSources = new ArrayList<>(sources.size());
            for (AudioSource s : sources) {
                float priority = mixWithPriority && !s.isMic() ? .125F : 1.F;
                mixerSources.add(new AudioMixer.Source(s.getUuid(), priority));
            }

            mixer = new AudioMixer(mixerSources, sample -> {
                writeFrame(sample);
                return null;
            });
        }

        private void writeFrame(AudioSample sample) {
            ByteBuffer frame = sample.getBuffer();
            // Rewinding makes the sink read from the buffer's start, wherever the mixer left its
            // position.
            frame.rewind();

            // The sample's rational timestamp is multiplied by secondsToMicros(1.0) to give the
            // microsecond presentation time the sink takes. The sample is released only after the
            // sink has consumed the buffer.
            sink.writeFrame(frame, (long) (sample.getTimestamp().doubleValue() * TimeUtils.secondsToMicros(1.0)));
            sample.release();
        }

        @Override
        protected AudioEncoder2 createHandler() {
            return new AudioEncoder2(this);
        }

        void addFrame(FrameMessage message) {
            mixer.addData(message.uuid, message.frame);
        }

        void drain() {
            // The sink is ended before the listener hears of completion.
            sink.signalEnd();
            if (listener != null) {
                listener.onComplete();
            }
        }
    }
}
