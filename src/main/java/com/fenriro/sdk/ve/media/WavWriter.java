package com.fenriro.sdk.ve.media;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes 16-bit PCM behind a 44-byte RIFF WAVE header.
 */
public final class WavWriter {
    /**
     * audioData is written verbatim, so it must hold interleaved 16-bit little-endian samples.
     */
    public static boolean writeWav(File file, byte[] audioData, int channels, int sampleRate) {
        return writeWavFile(file, channels, sampleRate, audioData);
    }

    private static boolean writeWavFile(File file, int chanalCount, int sampleRate, byte[] rawData) {
        short bitsPerSample = 16;
        short chanalsCount = (short) chanalCount;
        int bitsPerFrame = chanalCount * bitsPerSample;

        try {
            short bytesPerFrame = (short) (bitsPerFrame / 8);
            // Rounded down to whole frames. For example, 1003 bytes of stereo (4 bytes per frame)
            // give 1000.
            int dataSize = (rawData.length / bytesPerFrame) * bytesPerFrame;
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            DataOutputStream output = new DataOutputStream(bos);
            try {

            /*
                   Save the wave file in little endian order,
                   according to the RIFF WAVE format:

                          All scalar quantities (integers) are represented in little-endian byte order
                          (smallest byte first). The character data used in this format conforms to ASCII
                          encoding standard.
            */

            // RIFF header
            output.writeBytes("RIFF"); // ChunkID
            // Size of the rest of the file: the 36 bytes of header after this field plus the data.
            output.write(toIntBytes(dataSize + 36), 0, 4); // ChunkSize
            output.writeBytes("WAVE"); // Format
            // fmt subchunk
            output.writeBytes("fmt "); // Subchunk1 ID
            output.write(toIntBytes(16), 0, 4); // Subchunk1 Size
            output.write(toShortBytes((short) 1), 0, 2); // AudioFormat
            output.write(toShortBytes(chanalsCount), 0, 2); // NumChannels
            output.write(toIntBytes(sampleRate), 0, 4); // SampleRate
            // Bytes per second. For example, 44100 Hz stereo gives 176400.
            output.write(toIntBytes(sampleRate * bytesPerFrame), 0, 4); // ByteRate
            output.write(toShortBytes(bytesPerFrame), 0, 2); // BlockAlign
            output.write(toShortBytes(bitsPerSample), 0, 2); // BitsPerSample
            // data subchunk
            output.writeBytes("data"); // Subchunk2 ID
            output.write(toIntBytes(dataSize), 0, 4); // Subchunk2 Size

            output.write(rawData, 0, dataSize);
            output.flush();

            return true;
            } finally {
                output.close();
            }
        } catch (IOException e) {
            // Failures are logged and reported as false rather than thrown.
            Log.e("WavWriter", " ERROR = " + e.getMessage());
            return false;
        }
    }

    private static byte[] toIntBytes(int value) {
        // Lowest byte first, as RIFF requires. DataOutputStream.writeInt would write big-endian.
        return new byte[]{(byte) (value & 0xff), (byte) ((value >> 8) & 0xff), (byte) ((value >> 16) & 0xff), (byte) (value >> 24)};
    }

    private static byte[] toShortBytes(short value) {
        return new byte[]{(byte) (value & 0xff), (byte) (value >>> 8 & 0xff)};
    }
}
