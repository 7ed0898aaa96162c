/*
 * Runs a render thread that owns an EGL context and, on each renderIteration, draws a RenderEngine
 * frame through three offscreen framebuffers and the PreviewRenderer, then presents the result on
 * the window surface. preRun builds the context, the framebuffers and the CameraThread whose
 * handler becomes the pipeline. postRun joins that thread and frees the GL objects. Recording
 * encode, snapshots, pixel readback to a Bitmap, secondary surface drawing and YUV output are
 * extra per-frame steps, switched by fields that other methods set. Recording moves from
 * NO_RECORDING to RECORD_PENDING to RECORD_IN_PROGRESS, and full-size photos go through
 * capturePhoto, which can apply a color lookup table in native code.
 */
package com.fenriro.android.sdk.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLES31Ext;
import android.os.Process;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import app.android.TimeUtils;
import app.audio.encode.AudioSource;
import app.audio.encode.RecordingHandler;
import app.audio.encode.RecordingListener;
import app.camera.AudioCaptureMode;
import app.camera.CameraFrameSource;
import app.camera.FrameProcessor;
import app.camera.PreviewRenderer;
import app.camera.ViewSizeMode;
import app.pip.PictureInPictureDrawDataFactory;
import app.pip.PictureInPictureSource;
import app.pip.PictureInPictureSourceParams;
import app.pip2.PipParamsComposition;
import app.render.EventListener;
import app.render.PerformanceClass;
import app.render.RenderEngine;
import blur.ColorEffectRenderer;
import blur.Compositor;
import com.fenriro.sdk.core.lut.LutUtils;
import com.fenriro.sdk.core.params.CameraOrientation;
import com.fenriro.sdk.core.params.FullImageDataParams;
import effect.text.FrameCallback;
import effect.text.FrameParamsSink;
import app.thread.HandlerThreadTask;
import gl.EglCore;
import gl.EglOffscreenSurface;
import gl.EglWindowSurface;
import gl.FrameBuffer;
import gl.GlUtils;
import gl.GlViewport;

import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * createHandler returns callbackHandler, which stays null until preRun has built it.
 */
class RenderThread extends HandlerThreadTask<RenderThreadHandler> {

    private static final String LOG_TAG = "RenderThread";

    /**
     * Created in preRun; postRun joins it before any GL object is released, so it stops using the
     * shared context first.
     */
    private CameraThread workerThread;
    /**
     * Handler of workerThread, assigned in preRun; startRecording, handleError and startEncoder
     * dereference it, so they need preRun to have run.
     */
    private RenderPipeline pipeline;
    /**
     * Created in preRun with version 3 and shared with CameraThread, PhotoTask, the
     * picture-in-picture factory and RecordSession.writeFrame.
     */
    private EglCore glContext;
    /**
     * While non-null, each renderIteration passes the frame to encodeRecordingFrame.
     */
    private RecordSession recordingSession;

    /**
     * Starts at 720x1280; onSurfaceChanged recomputes it, and it limits the final composite into
     * the default framebuffer.
     */
    private final GlViewport viewport = new GlViewport(720, 1280);

    /**
     * Receives PreviewRenderer output; it is composited to the screen, composited again while
     * recording and read back by readFrameTarget.
     */
    private FrameBuffer frameTarget;
    /**
     * Receives the RenderEngine draw, which the color-effect pass then reads as a plain 2D
     * texture.
     */
    private FrameBuffer inputTarget;
    /**
     * Receives the color-effect pass; its texture is the one wrapped by CameraFrameSource in
     * preRun.
     */
    private FrameBuffer cameraTarget;
    private Compositor outputPass;
    private ColorEffectRenderer filterChain;
    private PictureInPictureSource mediaPlayer;
    /**
     * EGL surface over the display Surface, made current at the start of each iteration.
     */
    private EglWindowSurface windowSurface;
    /**
     * Draws into surfaceTexture; its frames reach frameWriter as the external texture textureId.
     */
    private EglWindowSurface textureSurface;
    private SurfaceTexture surfaceTexture;

    /**
     * Replaced by prepareSnapshot and released by captureSnapshot or shutdown.
     */
    private FrameBuffer snapshotTarget;
    /**
     * PhotoTask handler; it is cleared after each capture, so the next prepareSnapshot starts a
     * new PhotoTask.
     */
    private CameraThreadHandler snapshotTask;
    private int textureId;

    private final RecordingHandler frameWriter;
    private final CameraEventListener renderListener;
    private final CameraHandler resultReporter;
    private final PreviewRenderer audioRecorder;
    private final Surface surface;
    private final Size size;
    private final PerformanceClass cameraParams;
    private final RenderEngine frameSource;
    private final Context context;
    private final FrameProcessor outputCallback;
    private final PictureInPictureDrawDataFactory sessionFactory;
    private final ViewSizeMode sessionListener;

    /**
     * Read and written by startRecording, startEncoder, encodeRecordingFrame and handleError.
     */
    private RecordState recordState = RecordState.NO_RECORDING;
    /**
     * Handler of a RecordStartThread started in the constructor; it receives new RecordSessions
     * and is told to quit in shutdown.
     */
    private final RecordStartHandler renderHandler;
    private RenderThreadHandler callbackHandler;

    /**
     * When false, renderIteration does nothing but open and close its trace section.
     */
    private boolean rendering = true;
    private boolean snapshotPending;
    private boolean readbackRequested;

    /**
     * Base time for the scaled presentation timestamps in drawExternalTexture, set by
     * startEncoder.
     */
    private long recordStartNanos;
    /**
     * Frames counted in the current second-of-minute; lastSecond holds that second.
     */
    private int framesThisSecond;
    private int lastSecond;

    /**
     * Kept so capturePhoto can apply the same lookup table on the CPU to full-size photos.
     */
    private String colorEffectPath;
    private float colorEffectIntensity = 1.0f;

    // Time scale applied to presentation timestamps (1.0 / speed).
    private double timeScale = 1.0;

    /**
     * Volatile because the setters may be called off this thread; renderIteration reads each once
     * per frame.
     */
    private volatile boolean secondaryRenderEnabled = false;
    private volatile boolean yuvOutputEnabled = false;

    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Creates the RecordingHandler and CameraHandler wrappers and starts the RecordStartThread at
     * once; all GL objects wait for preRun.
     */
    public RenderThread(Context context, Surface surface, RenderEngine source, CameraEventListener listener,
                 RecordingListener recordingListener, Size size, PerformanceClass performanceClass,
                 FrameProcessor frameProcessor, ViewSizeMode viewSizeMode, PictureInPictureDrawDataFactory pipSessionFactory) {
        super("RenderThread");
        this.context = context;
        this.frameSource = source;
        this.size = size;
        this.cameraParams = performanceClass;

        this.frameWriter = new RecordingHandler(recordingListener);

        outputCallback = frameProcessor;
        sessionListener = viewSizeMode;
        this.surface = surface;
        renderListener = listener;
        resultReporter = new CameraHandler(listener);

        renderHandler = new RecordStartThread().startAndGetHandler();
        sessionFactory = pipSessionFactory;
        this.audioRecorder = new PreviewRenderer(size);
    }

    /**
     * Consumed after the next swap, where readFrameTarget turns frameTarget into a Bitmap and
     * clears the flag.
     */
    void requestReadback() {
        readbackRequested = true;
    }

    void releaseTarget(FrameBuffer fBO) {
        fBO.release();
    }

    /**
     * The next renderIteration starts encoding into this session; the listener is also told
     * mirroring is on.
     */
    void setRecordingSession(RecordSession session) {
        recordingSession = session;
        if (renderListener != null) {
            renderListener.onMirrorChanged(true);
        }
    }

    /**
     * Order per frame: RenderEngine into inputTarget, color effect into cameraTarget,
     * PreviewRenderer into frameTarget, composite to screen and swap, then recording, snapshot,
     * readback, secondary surface and YUV output.
     */
    void renderIteration(long timeDelta) {
        Trace.beginSection("RenderThreadIteration");
        try {
            if (rendering) {
                // Second of the minute from the elapsed clock: 125.3 s elapsed gives 125 % 60 = 5.
                // When it differs from lastSecond, the count for the second just ended is sent and
                // the counter restarts.
                int s = (int) (SystemClock.elapsedRealtimeNanos() / TimeUnit.SECONDS.toNanos(1) % 60);
                boolean nS = (s != lastSecond);
                if (nS) {
                    frameWriter.sendProgress(framesThisSecond);
                    lastSecond = s;
                    framesThisSecond = 0;
                }
                framesThisSecond++;

                windowSurface.makeCurrent();
                GlUtils.bindFrameBuffer(size, inputTarget);
                long ts = frameSource.draw();
                // A -1 timestamp means there is no frame: nothing is composited, swapped or
                // encoded, though the frame was already counted; finally still ends the trace
                // section.
                if (ts == -1) { return; }
                GlUtils.bindFrameBuffer(size, cameraTarget);

                // Reads inputTarget's texture into cameraTarget. cameraTarget's texture is the
                // CameraFrameSource given to audioRecorder in preRun, so this must run before
                // drawFrame. inputTarget's texture is a plain 2D one, not the camera's external one.
                filterChain.draw(false, inputTarget.getTextureId());

                // PreviewRenderer draws into whatever framebuffer is bound, so frameTarget must be
                // bound first.
                GlUtils.bindFrameBuffer(size, frameTarget);

                audioRecorder.drawFrame(timeDelta);

                // Back to the window's framebuffer, limited to the centered viewport, for the
                // on-screen composite.
                GlUtils.bindDefaultFrameBuffer(size);
                GlUtils.applyViewport(viewport);

                outputPass.draw(false, frameTarget.getTextureId());
                windowSurface.swapBuffers();

                // Read once so the null check and the call use the same session.
                RecordSession rec = recordingSession;
                if (rec != null) { encodeRecordingFrame(rec, ts); }

                // Runs after the swap, so the on-screen frame is already presented when the
                // snapshot blit binds its own framebuffer.
                if (snapshotPending) { captureSnapshot(); }
                if (readbackRequested) {
                    readFrameTarget();
                    readbackRequested = false;
                }
                if (secondaryRenderEnabled) { drawSecondaryFrame(timeDelta); }

                // Both a processor and the enabled flag are needed; the pixels come from
                // frameSource at the render size.
                if (outputCallback != null && yuvOutputEnabled) {
                    int w = size.getWidth();
                    int h = size.getHeight();
                    ByteBuffer rgba = frameSource.readPixels(w, h);
                    if (rgba != null) {
                        // Convert RGBA to planar YUV 4:2:0, then rotate the planes.
                        int frameSize = w * h;
                        ByteBuffer yB = ByteBuffer.allocateDirect(frameSize);
                        ByteBuffer uB = ByteBuffer.allocateDirect(frameSize / 4);
                        ByteBuffer vB = ByteBuffer.allocateDirect(frameSize / 4);
                        Camera2.setCameraRGBATo420(w, w * 4, h, rgba, yB, uB, vB);

                        ByteBuffer yB2 = ByteBuffer.allocateDirect(frameSize);
                        ByteBuffer uB2 = ByteBuffer.allocateDirect(frameSize / 4);
                        ByteBuffer vB2 = ByteBuffer.allocateDirect(frameSize / 4);
                        Camera2.rotate420(w, h, yB, uB, vB, yB2, uB2, vB2);

                        // The arguments treat the rotated frame as h wide and w tall: for 720x1280
                        // the strides are 1280 for Y and 640 for chroma, with dimensions 1280 by
                        // 720.
                        outputCallback.process(yB2, h, uB2, h / 2, vB2, h / 2, h, w, null);
                    }
                }
            }
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Called from capturePhoto with the decoded lookup-table bitmap's pixels as lut, the full
     * image as in, and a direct buffer of the same capacity as out.
     */
    public static native void processLut(int lutW, int lutH, int imgW, int imgH, int lutSize, ByteBuffer lut, ByteBuffer in, ByteBuffer out);

    private static void onFrameAvailable(SurfaceTexture st) {

    }

    /**
     * Blits the current RenderEngine output onto targetSursurface with a scaled timestamp, then
     * hands the texture that surfaceTexture latched to frameWriter.
     */
    private void drawExternalTexture(EglWindowSurface targetSursurface, int width, int height, long timeDelta) {
        GLES31Ext.glPushDebugGroupKHR(33354, 1, -1, "createExtTextureTum");

        targetSursurface.makeCurrent();

        GLES20.glViewport(0, 0, width, height);

        frameSource.captureBlit(width, height);

        // Scales time elapsed since recording started: start 1,000,000 ns, timeDelta 3,000,000 ns
        // and timeScale 0.5 (speed 2) give 1,000,000 + 0.5 × 2,000,000 = 2,000,000 ns.
        long pts = recordStartNanos + (long) (timeScale * (timeDelta - recordStartNanos));
        targetSursurface.setPresentationTime(pts);

        targetSursurface.swapBuffers();

        // updateTexImage needs a current GL context, which makeCurrent above gives; it latches the
        // newest buffer queued to surfaceTexture into textureId.
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();

            float[] updatedSTMatrix = new float[16];
            surfaceTexture.getTransformMatrix(updatedSTMatrix);
            // The size is fixed at 720x1280 rather than taken from size; the matrix and timestamp
            // belong to the buffer just latched.
            frameWriter.sendFrameData(textureId, 720, 1280, surfaceTexture.getTimestamp(), updatedSTMatrix);
        }

        GLES31Ext.glPopDebugGroupKHR();
    }

    /**
     * Skips the frame until the PreviewRenderer is ready; an IllegalStateException from finish is
     * reported and turns into handleError.
     */
    private void encodeRecordingFrame(RecordSession recSession, long timeDelta) {
        if (!audioRecorder.isReady()) { return; }
        try {
            recSession.finish();
        } catch (IllegalStateException e) {
            if (resultReporter != null) { resultReporter.requestError(e); }
            handleError();
            return;
        }
        // A false result drops this frame without the second composite or the encode call.
        if (recSession.writeFrame(glContext, timeDelta)) {
            audioRecorder.writeFrame(recSession.getResult(), timeDelta);
        } else {
            return;
        }

        GlUtils.bindDefaultFrameBuffer(size);

        outputPass.draw(false, frameTarget.getTextureId());

        // The returned nanosecond time goes out in milliseconds; the first encoded frame moves a
        // pending recording to in progress.
        long wallClock = recSession.encodeFrame(timeDelta);
        frameWriter.sendStart(TimeUtils.nanosToMillis(wallClock));
        if (recordState == RecordState.RECORD_PENDING) {
            recordState = RecordState.RECORD_IN_PROGRESS;
        }
    }

    /**
     * Needs both a target and a task; if either is missing, snapshotPending stays set and the next
     * iteration tries again.
     */
    private void captureSnapshot() {
        FrameBuffer photo = snapshotTarget;
        CameraThreadHandler task = snapshotTask;
        if (photo != null && task != null) {
            snapshotPending = false;
            int w = size.getWidth();
            int h = size.getHeight();
            // A fresh framebuffer at render size receives the blit; the PhotoTask takes it over
            // through postFrame.
            FrameBuffer fbo = FrameBuffer.create(w, h, false);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo.getFramebufferId());
            GLES20.glViewport(0, 0, w, h);
            frameSource.captureBlit(w, h);
            // Waits for the GL commands to finish so the pixels are in fbo before the PhotoTask
            // thread reads it through the shared context.
            GLES20.glFinish();
            task.postFrame(fbo);
            snapshotTask = null;
            photo.release();
            snapshotTarget = null;
        }
    }

    /**
     * Rebinding framebuffer 0 afterward leaves the default target bound, as in the rest of the
     * iteration.
     */
    private void readFrameTarget() {
        FrameBuffer fbo = frameTarget;
        if (fbo != null) {
            int w = fbo.getWidth();
            int h = fbo.getHeight();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo.getFramebufferId());
            readPixelsToBitmap(w, h);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    private void drawSecondaryFrame(long timeDelta) {
        EglWindowSurface s = textureSurface;
        if (s != null) {
            drawExternalTexture(s, 720, 1280, timeDelta);
        }
    }

    /**
     * Builds the window surface and GL state, then the external texture, its SurfaceTexture at
     * render size and the EGL surface drawing into it, all while glContext is current.
     */
    private void prepareGl(Surface newSurface) {
        Log.d("EglCore", "createWindowSurfaceBase, prepareGl = " + newSurface);
        windowSurface = new EglWindowSurface(glContext, newSurface, false);
        windowSurface.makeCurrent();

        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GlUtils.checkGlError("prepareGl");

        frameSource.surfaceCreated(0, 0);
        textureId = GlUtils.createExternalTexture();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());

        // Frame-available callbacks are posted on this thread's handler.
        surfaceTexture.setOnFrameAvailableListener(st -> onFrameAvailable(st), getHandler());
        textureSurface = new EglWindowSurface(glContext, surfaceTexture);
    }

    /**
     * The EGL surface is released before the SurfaceTexture it draws into.
     */
    private void releaseTextureSurface() {
        EglWindowSurface ts = textureSurface;
        if (ts != null) {
            ts.release();
            textureSurface = null;
        }
        SurfaceTexture st = surfaceTexture;
        if (st != null) {
            st.release();
            surfaceTexture = null;
        }
    }

    void setCameraEffect(String str, EventListener listener) {
        frameSource.loadEffectWithListener(str, listener);
    }

    /**
     * Ignored before preRun sets mediaPlayer, or when the URI is the same object as Uri.EMPTY.
     */
    void loadImageOverlay(PictureInPictureSourceParams pictureInPictureSourceParams) {
        PictureInPictureSource renderer = mediaPlayer;
        if (renderer != null && pictureInPictureSourceParams.getUri() != Uri.EMPTY) {
            renderer.setParams(Collections.singletonList(pictureInPictureSourceParams));
        }
    }

    /**
     * Clearing the session stops renderIteration from encoding; recordState is left as it is.
     */
    void stopRecording() {
        RecordSession rec = recordingSession;
        if (rec != null) { rec.releaseEncoder(); }
        recordingSession = null;
        audioRecorder.stop();
    }

    void stopCamera() {
        frameSource.clearEffects();
    }

    @Override
    public void shutdown() {
        // The pipeline counts this latch down once it has stopped; with no pipeline it is counted
        // down at once. Teardown continues only after that, or after an interrupt, which is only
        // logged.
        CountDownLatch latch = new CountDownLatch(1);
        Log.d(LOG_TAG, "Render shutdown");
        final CameraControl renderer = getRenderer();
        if (renderer != null) {
            // The pipeline is prepared before the stop request that counts the latch down.
            renderer.prepare();
            renderer.requestStop(latch::countDown);
        } else {
            latch.countDown();
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.w(LOG_TAG, "Something went wrong while shutting down render", e);
        }
        // Once the pipeline has stopped: quit the record start thread, drop queued messages, quit
        // any PhotoTask and release the snapshot target before the base shutdown.
        renderHandler.postQuit();

        RenderThreadHandler handler = getHandler();
        if (handler != null) { handler.removeCallbacksAndMessages(null); }

        CameraThreadHandler st = snapshotTask;
        if (st != null) { st.postQuit(); }
        snapshotTask = null;
        FrameBuffer stx = snapshotTarget;
        if (stx != null) { stx.release(); }
        snapshotTarget = null;
        super.shutdown();
    }

    /**
     * An interrupted join throws, so the GL release below is skipped; other failures during
     * release are only logged.
     */
    @Override
    protected void postRun() {
        try {
            this.workerThread.join();
        } catch (InterruptedException ex) {
            throw new RuntimeException("join was interrupted", ex);
        }
        try {
            releaseGL();
            glContext.release();
        } catch (Exception e) {
            Log.w(LOG_TAG, "Cannot perform post clear", e);
        }
    }

    /**
     * Releases framebuffers and surfaces, then deletes textureId while a context is still current;
     * makeNothingCurrent comes last so glContext.release can follow.
     */
    private void releaseGL() {
        Log.d(LOG_TAG, "releaseGL");
        audioRecorder.release();
        FrameBuffer fbo = frameTarget;
        if (fbo != null) {
            fbo.release();
            frameTarget = null;
        }
        if (inputTarget != null) {
            inputTarget.release();
            inputTarget = null;
        }
        if (cameraTarget != null) {
            cameraTarget.release();
            cameraTarget = null;
        }
        releaseTextureSurface();
        EglWindowSurface ws = windowSurface;
        if (ws != null) {
            ws.release();
            windowSurface = null;
        }
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        glContext.makeNothingCurrent();
    }

    void seekAudioTo(long timeDelta) {
        audioRecorder.seekTo(timeDelta);
    }

    void startRecording(String path, AudioCaptureMode recordType, float speed) {
        // Ignored unless idle. handleError, or an encoder that fails to start, resets the state to
        // NO_RECORDING.
        if (recordState == RecordState.NO_RECORDING) {
            recordState = RecordState.RECORD_PENDING;
            pipeline.setRecording(true);
            startEncoder(path, recordType, speed);
        }
    }

    void pauseRendering() {
        rendering = false;
    }

    void resumeRendering() {
        rendering = true;
    }

    /**
     * Turns mirroring and the pipeline's recording flag off; a running session is stopped, a
     * pending one only gets sendFinished, and the state goes back to idle.
     */
    void handleError() {
        resultReporter.requestMirror(false);
        pipeline.setRecording(false);
        if (recordState == RecordState.RECORD_IN_PROGRESS) {
            cancelRecording();
        } else if (recordState == RecordState.RECORD_PENDING) {
            frameWriter.sendFinished();
        }
        recordState = RecordState.NO_RECORDING;
    }

    void setVideoFilter(PipParamsComposition params) {
        audioRecorder.setLayoutConfig(params);
    }

    /**
     * Four bytes per pixel: 720x1280 needs 3,686,400 bytes. ARGB_8888 bitmaps keep their bytes in
     * R, G, B, A order, matching GL_RGBA.
     */
    private void readPixelsToBitmap(int width, int height) {
        ByteBuffer rawPixels = ByteBuffer.allocateDirect(width * height * 4);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rawPixels);

        Bitmap read = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        read.copyPixelsFromBuffer(rawPixels);
        // GL rows start at the bottom, as PhotoTask flips them too.
        Matrix flip = new Matrix();
        flip.preScale(1f, -1f);
        Bitmap bitmap = Bitmap.createBitmap(read, 0, 0, width, height, flip, false);
        resultReporter.sendPhoto(bitmap);
    }

    /**
     * Applied at once if filterChain exists; capturePhoto reads the stored path for each photo.
     */
    void setColorEffectPath(String path) {
        colorEffectPath = path;
        ColorEffectRenderer fRn = filterChain;
        if (fRn != null) { fRn.setLutPath(path); }
    }

    void setColorEffectIntensity(float intensity) {
        colorEffectIntensity = intensity;
        ColorEffectRenderer fRn = filterChain;
        if (fRn != null) { fRn.setIntensity(intensity); }
    }

    CameraControl getRenderer() {
        return pipeline;
    }

    /**
     * frameSource keeps the fixed render size; only the viewport follows the surface, through
     * GlViewport.centerInside.
     */
    void onSurfaceChanged(int width, int height) {
        frameSource.surfaceChanged(size.getWidth(), size.getHeight());
        surfaceWidth = width;
        surfaceHeight = height;

        GlViewport.centerInside(viewport, width, height, size.getWidth(), size.getHeight());
    }

    void onSurfaceCreated() {
        Log.d("RenderThread", "surfaceCreated");
        prepareGl(surface);
    }

    /**
     * Stops the PreviewRenderer and notifies frameSource; the EGL window surface is kept until
     * releaseGL.
     */
    void onSurfaceDestroyed() {
        Log.d("RenderThread", "surfaceDestroyed");
        audioRecorder.stop();
        this.frameSource.surfaceDestroyed();
    }

    private void cancelRecording() {
        RecordSession rec = this.recordingSession;
        if (rec != null) { rec.stop(); }
    }

    /**
     * Reuses a PhotoTask still waiting from an earlier call, and replaces any previous target with
     * a new 720x1280 one.
     */
    void prepareSnapshot(String path) {
        snapshotPending = true;
        CameraThreadHandler task = snapshotTask;
        if (task == null) {
            task = new PhotoTask(this.glContext, getHandler(), this.frameWriter, path).startAndGetHandler();
            snapshotTask = task;
        }
        if (snapshotTarget != null) { snapshotTarget.release(); }
        snapshotTarget = FrameBuffer.create(720, 1280, false);
    }

    /**
     * Any failure, including the mic check below, is reported and returns the state to idle with
     * the pipeline's recording flag off.
     */
    private void startEncoder(String path, AudioCaptureMode recordType, float speedScale) {
        try {
            Log.d(LOG_TAG, "startEncoder, filename = " + path + ", recordAudio = " + recordType.toString() + ", speed = " + speedScale);
            // Speed 2 gives a timeScale of 0.5, so drawExternalTexture halves the elapsed time in
            // timestamps.
            timeScale = 1.0/speedScale;
            recordStartNanos = System.nanoTime();
            // Sources from the PreviewRenderer may not include a mic; a mic source is added only
            // here, when the capture mode asks for one.
            List<AudioSource> sources = new ArrayList<>(audioRecorder.collectSurfaces());
            for (int i = 0; i < sources.size(); i++) {
                if (sources.get(i).isMic()) {
                    throw new IllegalArgumentException("Not supported audio record with mic here");
                }
            }
            if (recordType.getShouldCaptureMic()) {
                sources.add(new AudioSource.Mic(recordType.getEnableEchoCanceler()));
            }
            RecordSession recordingSession2 = new RecordSession(path, speedScale, callbackHandler, this.frameWriter, size, sources);
            this.renderHandler.postStart(recordingSession2);
        } catch (Exception ex) {
            resultReporter.requestError(ex);
            recordState = RecordState.NO_RECORDING;
            pipeline.setRecording(false);
        }
    }

    /**
     * Nulls fail at requireNonNull before any reading; a null image result sends nothing.
     */
    void capturePhoto(FullImageDataParams fullImageDataParams, FrameCallback frameCallback, FrameParamsSink frameParamsSink) {
        final long startTime = System.currentTimeMillis();
        ByteBuffer imageResult = frameSource.readFullImage(
                Objects.requireNonNull(fullImageDataParams),
                Objects.requireNonNull(frameCallback),
                Objects.requireNonNull(frameParamsSink)
        );

        if (imageResult != null) {
            final int targetWidth;
            final int targetHeight;
            // A 90 or 270 degree orientation swaps the sides: a 4000x3000 request gives a
            // 3000x4000 output.
            if (fullImageDataParams.getCameraOrientation() == CameraOrientation.DEG_90
                    || fullImageDataParams.getCameraOrientation() == CameraOrientation.DEG_270) {
                targetWidth = fullImageDataParams.getHeight();
                targetHeight = fullImageDataParams.getWidth();
            } else {
                targetWidth = fullImageDataParams.getWidth();
                targetHeight = fullImageDataParams.getHeight();
            }

            if (this.colorEffectPath != null) {
                try {
                    Bitmap colorEffect;
                    // decodeStream returns null for unreadable data; the getWidth call then
                    // throws, and the catch below sends the unprocessed image.
                    try (FileInputStream stream = new FileInputStream(this.colorEffectPath)) {
                        colorEffect = BitmapFactory.decodeStream(stream);
                    }
                    int lutSize = LutUtils.getLutSize(colorEffect.getWidth(), colorEffect.getHeight());
                    // A zero size means the bitmap's dimensions are not a usable table, so the
                    // photo goes out unchanged.
                    if (lutSize != 0) {
                        ByteBuffer out = ByteBuffer.allocateDirect(imageResult.capacity());
                        ByteBuffer lut = ByteBuffer.allocateDirect(colorEffect.getWidth() * colorEffect.getHeight() * 4);
                        colorEffect.copyPixelsToBuffer(lut);
                        ((Buffer) lut).rewind();
                        long colorEffectProcessingTime = System.currentTimeMillis();
                        processLut(colorEffect.getWidth(), colorEffect.getHeight(), targetWidth, targetHeight, lutSize, lut, imageResult, out);
                        Log.d(LOG_TAG, "Time to process color effect = " + (System.currentTimeMillis() - colorEffectProcessingTime) + "ms, path = " + this.colorEffectPath);
                        ((Buffer) out).rewind();
                        this.frameWriter.sendFrame(out, targetWidth, targetHeight);
                        Log.d(LOG_TAG, "Total time to process color effect = " + (System.currentTimeMillis() - startTime) + "ms, path = " + this.colorEffectPath);
                    } else {
                        Log.e(LOG_TAG, "Invalid color effect size, path = " + this.colorEffectPath);
                        this.frameWriter.sendFrame(imageResult, targetWidth, targetHeight);
                    }
                } catch (Throwable th) {
                    Log.e(LOG_TAG, "Cannot apply color effect = " + this.colorEffectPath);
                    this.frameWriter.sendFrame(imageResult, targetWidth, targetHeight);
                }
            } else {
                Log.d(LOG_TAG, "Color effect path is not set for taken photo");
                this.frameWriter.sendFrame(imageResult, targetWidth, targetHeight);
            }
        }
    }

    void setSecondaryRenderEnabled(boolean enabled) {
        secondaryRenderEnabled = enabled;
    }

    void setYuvOutputEnabled(boolean enabled) {
        yuvOutputEnabled = enabled;
    }

    @Override
    protected RenderThreadHandler createHandler() {
        return callbackHandler;
    }

    /**
     * The 1x1 offscreen surface gives a current context for creating the framebuffers before any
     * window surface exists; CameraFrameSource wraps cameraTarget's texture, so sources are set
     * before init.
     */
    @Override
    protected void preRun() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
        callbackHandler = new RenderThreadHandler(this);
        glContext = new EglCore(null, 3);
        EglOffscreenSurface offscreenSurface = new EglOffscreenSurface(glContext, 1, 1);
        offscreenSurface.makeCurrent();

        workerThread = new CameraThread(
                glContext,
                resultReporter,
                callbackHandler,
                context,
                frameSource,
                this.size,
                this.cameraParams,
                this.outputCallback,
                this.sessionListener);

        frameTarget = FrameBuffer.create(size);
        inputTarget = FrameBuffer.create(size);
        cameraTarget = FrameBuffer.create(size);
        outputPass = new Compositor(false);
        filterChain = new ColorEffectRenderer();
        pipeline = workerThread.startAndGetHandler();

        CameraFrameSource cameraVideo = new CameraFrameSource(cameraTarget.getTextureId(), size);
        mediaPlayer = this.sessionFactory.create(this.context, glContext);

        audioRecorder.setSources(cameraVideo, mediaPlayer);

        audioRecorder.init();
    }

    /**
     * RECORD_PENDING covers the time between startRecording and the first encoded frame.
     */
    private enum RecordState {
        NO_RECORDING,
        RECORD_PENDING,
        RECORD_IN_PROGRESS
    }
}
