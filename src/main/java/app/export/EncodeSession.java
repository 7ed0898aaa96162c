/*
 * Turns GL-drawn frames into encoded video by binding an EGL window surface to a MediaEncoder's
 * input surface. The constructor prepares the encoder, wraps its surface, starts encoding and
 * makes the surface current. After that, each frame is drawn, then writeFrame stamps it with a
 * nanosecond time, swaps it into the encoder and drains output, and release tears everything down.
 * Video encoding errors and drain failures go to one optional listener.
 */
package app.export;

import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;

import app.audio.decode.ErrorListener;
import app.audio.encode.AudioEncodeData;
import app.audio.encode.EncoderFactory;
import app.audio.encode.MediaEncoder;
import app.export3.ExportParams;
import gl.EglCore;
import gl.EglWindowSurface;
import app.render.VideoValidator;

class EncodeSession {
    private final MediaEncoder encoder;
    private final EglWindowSurface writer;
    private ErrorListener listener;
    EncodeSession(String videoFilePath, EncoderFactory encoderFactory, AudioEncodeData audioEncodeData, EglCore encoderCore, MediaFormat mediaFormat, ExportParams source) throws Exception {
        VideoValidator videoValidator = this::onEncodeError;
        try {
            MediaEncoder videoEncoder = new MediaEncoder(videoValidator, null, encoderFactory, videoFilePath, audioEncodeData, null, 0, 1f, mediaFormat, source.getSize());
            videoEncoder.prepare();
            this.encoder = videoEncoder;
        } catch (IOException e) {
            e.printStackTrace();
            // If prepare fails, the passed-in EGL core is released here before rethrowing, since
            // no surface was created on it.
            encoderCore.release();
            throw new IOException();
        }
        this.writer = new EglWindowSurface(encoderCore, encoder.getInputSurface(), true);
        encoder.start();
        writer.makeCurrent();
    }

    private void onEncodeError(boolean encodingVideo, File file, Throwable throwable) {
        // Errors reported for non-video encoding are ignored.
        if (encodingVideo && listener != null) {
            listener.onError(throwable);
        }
    }

    void writeFrame(long timeInNanosForFx) {
        writer.setPresentationTime(timeInNanosForFx);
        writer.swapBuffers();
        try {
            encoder.drain();
        } catch (IllegalStateException e) {
            encoder.abort();
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    public void release() {
        // Cleared first so that failures while stopping are not reported.
        listener = null;
        encoder.finishInput();
        encoder.stop();
        encoder.release();
        writer.release();
    }

    void finish() {
        writer.makeCurrent();
    }

    void setListener(ErrorListener listener) {
        this.listener = listener;
    }
}
