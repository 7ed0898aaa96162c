package com.fenriro.android.sdk.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.util.Log;

import app.audio.encode.RecordingHandler;
import app.thread.HandlerThreadTask;
import gl.EglCore;
import gl.EglOffscreenSurface;
import gl.FrameBuffer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Saves snapshots of the render thread's frames as JPEG files, on its own thread with a context
 * shared with the render thread's. Each framebuffer it gets is handed back to the render thread
 * to be freed there.
 */
final class PhotoTask extends HandlerThreadTask<CameraThreadHandler> {

    private final EglCore sharedContext;
    private final RenderThreadHandler renderHandler;
    private final RecordingHandler frameWriter;
    private final String path;

    private EglCore eglCore;
    private EglOffscreenSurface surface;

    PhotoTask(EglCore sharedContext, RenderThreadHandler renderHandler, RecordingHandler frameWriter, String path) {
        super("PhotoTask");
        this.sharedContext = sharedContext;
        this.renderHandler = renderHandler;
        this.frameWriter = frameWriter;
        this.path = path;
    }

    @Override
    protected void preRun() {
        eglCore = new EglCore(sharedContext.getEglContext(), 0);
        surface = new EglOffscreenSurface(eglCore, 1, 1);
        surface.makeCurrent();
    }

    @Override
    protected CameraThreadHandler createHandler() {
        return new CameraThreadHandler(this);
    }

    void processFrame(FrameBuffer frame) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        // Framebuffer objects are not shared between contexts, the texture is: it is read through a
        // framebuffer of this context.
        int[] fbo = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, frame.getTextureId(), 0);
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, fbo, 0);
        renderHandler.setCameraConfig(frame);

        Bitmap read = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        read.copyPixelsFromBuffer(pixels);
        // GL rows start at the bottom.
        Matrix flip = new Matrix();
        flip.preScale(1f, -1f);
        Bitmap photo = Bitmap.createBitmap(read, 0, 0, w, h, flip, false);
        try (FileOutputStream out = new FileOutputStream(path)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            frameWriter.sendFileSaved(path);
        } catch (IOException e) {
            Log.w("PhotoTask", "Cannot save photo " + path, e);
            frameWriter.sendError(e);
        } finally {
            read.recycle();
            photo.recycle();
        }
    }

    @Override
    protected void postRun() {
        surface.release();
        eglCore.release();
    }
}
