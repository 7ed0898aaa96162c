package app.audio.encode;

import java.util.List;

/**
 * Mixes the samples that the given sources write into the encoder's buffer sink, on its own thread.
 */
public class ThreadEncoderFactory implements EncoderFactory {
    private final List<AudioSource> sources;

    public ThreadEncoderFactory(List<AudioSource> sources) {
        this.sources = sources;
    }

    @Override
    public AudioEncoder createEncoder(AudioEncoder.Sink encoder, AudioEncoder.Listener listener) {
        return AudioEncoder2.create(encoder, listener, sources);
    }
}
