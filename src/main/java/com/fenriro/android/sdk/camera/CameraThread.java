/*
 * Camera worker thread built on HandlerThreadTask with a RenderPipeline as its handler. preRun
 * creates an EGL context from the factory's context, makes it current through a small offscreen
 * surface and then prepares the camera. postRun releases the camera first and the context after
 * it. The remaining API methods forward straight to the Camera2 instance made in the constructor.
 */
package com.fenriro.android.sdk.camera;

import android.content.Context;
import android.util.Size;

import app.camera.FrameProcessor;
import app.camera.LensFacing;
import app.camera.ViewSizeMode;
import app.render.PerformanceClass;
import app.render.RenderEngine;
import app.thread.HandlerThreadTask;
import gl.EglCore;
import gl.EglOffscreenSurface;
import gl.GlUtils;

class CameraThread
        extends HandlerThreadTask<RenderPipeline>
        implements CameraThreadApi {

    /**
     * Supplies the EGL context for the new one; it is read only in preRun.
     */
    private final EglCore contextFactory;
    private final CameraActions camera;

    /**
     * Created in preRun, so the context belongs to the camera thread.
     */
    private EglCore eglCore;

    CameraThread(EglCore contextFactory,
              CameraRequests cameraRequests,
              CameraEventListener2 cameraEventListener,
              Context context,
              RenderEngine renderEngine,
              Size previewSize,
              PerformanceClass cameraResolution,
              FrameProcessor frameProcessor,
              ViewSizeMode vMode) {

        super("CameraThread");
        this.contextFactory = contextFactory;
        this.camera = new Camera2(cameraRequests, cameraEventListener, context,
                    renderEngine, previewSize,
                    cameraResolution, frameProcessor, vMode);
    }

    @Override
    public void startPreview() {
        camera.openCamera();
    }

    @Override
    public void stopPreview() {
        camera.closeCamera();
    }

    @Override
    public void setSurfaceSize(int width, int height) {

    }

    @Override
    protected void postRun() {
        camera.release();
        // eglCore stays null until preRun has run.
        if (eglCore != null) {
            eglCore.release();
        }
    }

    @Override
    protected void preRun() {
        // The new EglCore is built from contextFactory's EGL context.
        eglCore = new EglCore(contextFactory.getEglContext(), 0x2);

        // a small offscreen surface makes the new context current for camera setup
        EglOffscreenSurface tmp = new EglOffscreenSurface(eglCore, 128, 128);
        tmp.makeCurrent();

        // Runs only after makeCurrent, so any GL calls made during camera setup have a current
        // context.
        camera.prepare();
        // Surfaces any GL error raised by the context creation or by camera preparation.
        GlUtils.checkGlError("Context Create and Camera Init");
    }

    @Override
    protected RenderPipeline createHandler() {
        // The RenderPipeline receives this thread as its task.
        return new RenderPipeline(this);
    }

    @Override
    public void setTorch(boolean toTurn) {
        camera.setTorch(toTurn);
    }

    @Override
    public void switchCamera() {
        camera.switchCamera();
    }

    @Override
    public void setZoom(int zoom) {
        camera.setZoom(zoom);
    }

    @Override
    public void setPreviewCallback(ViewSizeMode mode) {
        camera.setPreviewCallback(mode);
    }

    @Override
    public void setFlashEnabled(boolean b) {
        camera.setFlashEnabled(b);
    }

    @Override
    public void stopAndNotify(CameraControl.CompletionCallback cbk) {
        // cbk runs on the calling thread as soon as shutdown returns.
        super.shutdown();
        cbk.run();
    }

    @Override
    public void setMeteringRegion(float x, float y, int width, int height, boolean enablePriority) {
        camera.setMeteringRegion(x, y, width, height, enablePriority);
    }

    @Override
    public void setStabilization(boolean stabilize) {
        camera.setStabilization(stabilize);
    }

    /**
     * Only closes the camera; the camera and the context are fully released in postRun.
     */
    @Override
    public void release() {
        camera.closeCamera();
    }

    @Override
    public void configure(LensFacing facing, int po, boolean c) {
        camera.configure(facing, po, c);
    }


}
