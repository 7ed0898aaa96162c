/*
 * Declares the operations a camera implementation offers: its lifecycle (open, close, resume,
 * release), preview setup and control, capture settings such as flash, zoom, focus and lens, and
 * several ways to start recording. Callers get events back through the CaptureCallback they
 * register, and a separate PerformanceClass listener can be set.
 */
package app.camera;

import android.net.Uri;
import android.util.Size;
import android.view.SurfaceView;

import app.pip.PictureInPictureSourceParams;
import app.pip2.PipParamsComposition;
import app.render.EventListener;
import app.render.PerformanceClass;
import app.render.RenderEngine;

import java.io.File;

public interface CameraController {

    void open();

    void close();

    void setMuted(boolean muted);

    void setFlash(boolean flash);

    /**
     * Takes the touch point together with the surface width and height it was measured against and
     * whether the front lens is active.
     */
    void focusAt(float x, float y, int surfaceWidth, int surfaceHeight, boolean facingFront);

    void setPreviewSize(Size previewSize);

    void setLensFacing(LensFacing facing);

    void setPreviewView(SurfaceView previewView);

    void setSourceType(PictureInPictureSourceParams sourceParams);

    void setZoom(float distance);

    void release();

    void stopRecording();

    /**
     * There are three ways to start a recording: startRecording with no arguments, this one with a
     * URI, path and duration, and startVideoRecording with an output file, audio mode and frame
     * rate.
     */
    void startMediaRecording(Uri videoUri, String filePath, int duration);

    void setFilePath(String outputFilePath);

    void startRecording();

    void pausePreview();
    void startPreview();

    void resume();

    void setOrientation(int orientation);

    void setFrameSource(ViewSizeMode viewSizeMode);

    void setLayout(PipParamsComposition composition);

    void startVideoRecording(File outputFile, String filePath, AudioCaptureMode audioCaptureMode, float frameRate);

    boolean canPlay(Uri sourceUri);

    void setDataSource(String filePath, EventListener eventListener);

    void setCaptureCallback(CaptureCallback callback);

    boolean isRecording();

    void setTimestamp(long timestamp);

    RenderEngine getConfig();

    void setListener(PerformanceClass performanceClass);
}
