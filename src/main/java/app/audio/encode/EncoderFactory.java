package app.audio.encode;

/**
 * Makes the audio producer of an encoding, writing into the given sink.
 */
public interface EncoderFactory {
    AudioEncoder createEncoder(AudioEncoder.Sink encoder, AudioEncoder.Listener listener);
}
