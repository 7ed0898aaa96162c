package com.fenriro.android.sdk.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

import app.audio.encode.RecordedVideoInfo;
import app.audio.encode.RecordingListener;
import app.camera.AudioCaptureMode;
import app.camera.CameraController;
import app.camera.CaptureCallback;
import app.camera.LensFacing;
import app.camera.ViewSizeMode;
import app.pip.PictureInPictureDrawDataFactory;
import app.pip.PictureInPictureSourceParams;
import app.pip2.PipParamsComposition;
import app.render.EventListener;
import app.render.MediaRenderer;
import app.render.PerformanceClass;
import app.render.RenderEngine;
import com.fenriro.sdk.core.params.FullImageDataParams;
import effect.text.TextOnMaskInfo;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * The camera screen's controller: while the preview surface exists it runs a RenderThread (with
 * its CameraThread and the camera) that draws the camera frames with the effects to the surface
 * and, while recording, into the clip's encoder. Events come back on the thread that opened it and
 * go to the capture callback.
 */
public final class CameraSdkController implements CameraController, CameraEventListener, RecordingListener {

    private static final Size DEFAULT_SIZE = new Size(720, 1280);

    private final Context context;
    private final MediaRenderer mediaRenderer;
    private final PictureInPictureDrawDataFactory pipFactory;

    private CaptureCallback callback;
    private SurfaceView previewView;
    private RenderThread renderThread;
    private RenderThreadHandler render;
    private RenderPipeline camera;
    private boolean opened;

    private Size previewSize = DEFAULT_SIZE;
    private Size renderSize = DEFAULT_SIZE;
    private LensFacing facing = LensFacing.FRONT;
    private int orientation;
    private int zoom;
    private PerformanceClass performanceClass = PerformanceClass.PERF_C3_MEDIUM;
    private ViewSizeMode viewSizeMode = ViewSizeMode.getDefault();
    private PictureInPictureSourceParams pipSource = PictureInPictureSourceParams.EMPTY;
    private PipParamsComposition layout = PipParamsComposition.DEFAULT;
    private String colorEffect;
    private float colorEffectIntensity = 1f;
    private String arEffect;
    private EventListener arEffectListener;
    private final Handler events = new Handler(Looper.getMainLooper());
    private boolean muted;
    private boolean torch;

    public CameraSdkController(Context context, MediaRenderer mediaRenderer, PictureInPictureDrawDataFactory pipFactory) {
        this.context = context.getApplicationContext();
        this.mediaRenderer = mediaRenderer;
        this.pipFactory = pipFactory;
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            if (opened) {
                startRendering(holder);
            }
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            if (render != null) {
                render.setSize(width, height);
            }
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            stopRendering();
        }
    };

    @Override
    public void setPreviewView(SurfaceView view) {
        if (previewView != null) {
            previewView.getHolder().removeCallback(surfaceCallback);
        }
        previewView = view;
        view.getHolder().addCallback(surfaceCallback);
    }

    /** Starts the preview now when the surface exists, else as soon as it is created. */
    @Override
    public void open() {
        opened = true;
        SurfaceHolder holder = previewView == null ? null : previewView.getHolder();
        if (holder != null && holder.getSurface() != null && holder.getSurface().isValid()) {
            startRendering(holder);
        }
    }

    private void startRendering(SurfaceHolder holder) {
        if (renderThread != null) {
            return;
        }
        renderSize = previewSize;
        renderThread = new RenderThread(context, holder.getSurface(), mediaRenderer.getEngine(), this, this,
                renderSize, performanceClass, null, viewSizeMode, pipFactory);
        render = renderThread.startAndGetHandler();
        camera = (RenderPipeline) renderThread.getRenderer();
        render.surfaceCreated();
        render.setFilter(pipSource);
        render.setRenderListener(layout);
        render.setColorEffectPath(colorEffect);
        render.setZoom(colorEffectIntensity);
        if (arEffect != null) {
            render.setEffectPath(arEffect, arEffectListener);
        }
        camera.configure(facing, orientation, facing == LensFacing.FRONT);
        camera.setPreviewCallback(viewSizeMode);
        camera.setTorch(torch);
        camera.setZoom(zoom);
        camera.startPreview();
    }

    private void stopRendering() {
        RenderThread thread = renderThread;
        if (thread == null) {
            return;
        }
        render.surfaceDestroyed();
        thread.shutdown();
        renderThread = null;
        render = null;
        camera = null;
    }

    /** Clears the AR effect. */
    @Override
    public void close() {
        arEffect = null;
        if (render != null) {
            render.clearEffects();
        }
    }

    /** Whether the next clip leaves the microphone out. */
    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public void setFlash(boolean flash) {
        torch = flash;
        if (camera != null) {
            camera.setTorch(flash);
        }
    }

    @Override
    public void focusAt(float x, float y, int surfaceWidth, int surfaceHeight, boolean facingFront) {
        if (camera != null) {
            // The front picture is shown mirrored, so the tap is mirrored back onto the sensor.
            camera.setFocusRegion(facingFront ? surfaceWidth - x : x, y, surfaceWidth, surfaceHeight, true);
        }
    }

    /** The size frames are drawn and recorded at, from the next start of the preview. */
    @Override
    public void setPreviewSize(Size previewSize) {
        this.previewSize = previewSize;
    }

    @Override
    public void setLensFacing(LensFacing facing) {
        this.facing = facing;
        if (camera != null) {
            camera.configure(facing, orientation, facing == LensFacing.FRONT);
        }
    }

    /** The picture-in-picture video. */
    @Override
    public void setSourceType(PictureInPictureSourceParams sourceParams) {
        pipSource = sourceParams;
        if (render != null) {
            render.setFilter(sourceParams);
        }
    }

    /** Intensity of the colour effect (LUT). */
    @Override
    public void setZoom(float distance) {
        colorEffectIntensity = distance;
        if (render != null) {
            render.setZoom(distance);
        }
    }

    @Override
    public void release() {
        opened = false;
        stopRendering();
        if (previewView != null) {
            previewView.getHolder().removeCallback(surfaceCallback);
            previewView = null;
        }
    }

    @Override
    public void stopRecording() {
        if (render != null) {
            render.stopRecording();
        }
    }

    /** Sets the text an AR effect shows: text at the effect's text area number position. */
    @Override
    public void startMediaRecording(Uri videoUri, String filePath, int duration) {
        mediaRenderer.getEngine().setDeviceConfig(new TextOnMaskInfo(String.valueOf(duration), filePath, Color.WHITE));
    }

    /** The colour effect (LUT picture), or none for null. */
    @Override
    public void setFilePath(String outputFilePath) {
        colorEffect = outputFilePath;
        if (render != null) {
            render.setColorEffectPath(outputFilePath);
        }
    }

    /** Takes a photo: the next drawn frame goes to the capture callback as a picture. */
    @Override
    public void startRecording() {
        if (render != null) {
            render.takePhoto();
        }
    }

    @Override
    public void pausePreview() {
        if (render != null) {
            render.onPause();
        }
    }

    @Override
    public void startPreview() {
        resume();
    }

    @Override
    public void resume() {
        if (render != null) {
            render.onResume();
        }
    }

    /** The zoom of the screen's pinch, 0..1000 (its callers' name for it is setOrientation). */
    @Override
    public void setOrientation(int zoom) {
        this.zoom = zoom;
        if (camera != null) {
            camera.setZoom(zoom);
        }
    }

    @Override
    public void setFrameSource(ViewSizeMode viewSizeMode) {
        this.viewSizeMode = viewSizeMode;
        if (camera != null) {
            camera.setPreviewCallback(viewSizeMode);
        }
    }

    @Override
    public void setLayout(PipParamsComposition composition) {
        layout = composition;
        if (render != null) {
            render.setRenderListener(composition);
        }
    }

    /** Records a clip into filePath at frameRate times normal speed; a muted controller leaves the microphone out. */
    @Override
    public void startVideoRecording(File outputFile, String filePath, AudioCaptureMode audioCaptureMode, float frameRate) {
        if (render != null) {
            render.applyEffect(filePath, muted ? AudioCaptureMode.NO_CAPTURE : audioCaptureMode, frameRate);
        }
    }

    /** Whether the render engine can play AR effects. */
    @Override
    public boolean canPlay(Uri sourceUri) {
        return mediaRenderer.isSupported();
    }

    /** The AR effect at filePath; eventListener hears on the main thread when it is active. */
    @Override
    public void setDataSource(String filePath, EventListener eventListener) {
        arEffect = filePath;
        arEffectListener = path -> events.post(() -> eventListener.onEffectActivated(path));
        if (render != null) {
            render.setEffectPath(filePath, arEffectListener);
        }
    }

    @Override
    public void setCaptureCallback(CaptureCallback callback) {
        this.callback = callback;
    }

    /** Whether the preview runs, so effects can be played. */
    @Override
    public boolean isRecording() {
        return renderThread != null;
    }

    /** Position of the picture-in-picture video, in ms. */
    @Override
    public void setTimestamp(long timestamp) {
        if (render != null) {
            render.seekTo(timestamp);
        }
    }

    @Override
    public RenderEngine getConfig() {
        return mediaRenderer.getEngine();
    }

    @Override
    public void setListener(PerformanceClass performanceClass) {
        this.performanceClass = performanceClass;
    }

    // Camera and render events (CameraHandler).

    @Override
    public void onError(Throwable e) {
        if (callback != null) callback.onError(e);
    }

    @Override
    public void onStopped() {
        if (callback != null) callback.onStateChanged(false);
    }

    @Override
    public void onRecordingState(boolean isRec) {
        if (callback != null) callback.onStateChanged(isRec);
    }

    @Override
    public void onPhotoCaptured(Bitmap bitmap) {
        if (callback != null) callback.onBitmap(bitmap);
    }

    @Override
    public void onPathReady(String path) {
        if (callback != null) callback.onSaved(path);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        if (callback != null) callback.onSizeChanged(width, height);
    }

    @Override
    public void onDisplayRotation(int rotation) {
        if (callback != null) callback.onRotation(rotation);
    }

    @Override
    public void onReady() {
        if (callback != null) callback.onComplete();
    }

    @Override
    public void onFullImageData(FullImageDataParams params) {
        // Nothing asks for full pictures here: photos are taken from the drawn frames.
    }

    /** The render thread reports the recording state with this: true once a clip started, false when it ends. */
    @Override
    public void onMirrorChanged(boolean isMirrored) {
        if (callback != null) callback.onStateChanged(isMirrored);
    }

    @Override
    public void onFrameData(ByteBuffer buffer) {
        if (callback != null) callback.onBuffer(buffer, renderSize.getWidth(), renderSize.getHeight());
    }

    @Override
    public void onInfo(String info) {
        if (callback != null) callback.onWarning(info);
    }

    // Recording events (RecordingHandler).

    /** Recorded time of the clip so far, in ms. */
    @Override
    public void onStart(int value) {
        if (callback != null) callback.onProgress(value);
    }

    @Override
    public void onVideoInfo(RecordedVideoInfo info) {
        if (callback != null) callback.onVideoSaved(new File(info.getFileName()), info.getRecordedLength());
    }

    /** Clips are reported with their info; other files (snapshots) by path. */
    @Override
    public void onFileSaved(String videoPath) {
        if (callback != null && !videoPath.endsWith(".mp4")) callback.onSaved(videoPath);
    }

    /** A clip stopped before its first frame: there is no file. */
    @Override
    public void onFinished() {
        if (callback != null) callback.onStateChanged(false);
    }

    @Override
    public void onFrame(ByteBuffer frame, int width, int height) {
        if (callback != null) callback.onBuffer(frame, width, height);
    }

    @Override
    public void onFrameData(int textureId, int width, int height, long timestamp, float[] textureMat) {
        if (callback != null) callback.onFrame(textureId, new Size(width, height), timestamp, textureMat);
    }

    /** Frames drawn in the last second. */
    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onError(Exception exception) {
        if (callback != null) callback.onError(exception);
    }
}
