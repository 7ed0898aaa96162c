/*
 * Drives a device camera through camera2 on the looper of the thread that calls prepare, and turns
 * each preview frame into render-engine input. prepare must run before openCamera, because the
 * reader and device callbacks are posted to its handler. openCamera picks a camera by the wanted
 * lens side, reads its sensor orientation, active array and largest zoom, creates a two-image YUV
 * reader and opens the device. deviceCallback then builds a session on the reader's surface, and
 * sessionCallback sends the first repeating request and reports the rotation and readiness. The
 * flash, torch, zoom, stabilization and metering setters only store a field and rebuild the
 * request, so values set before the session exists apply once it is configured.
 */
package com.fenriro.android.sdk.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;

import app.camera.FrameProcessor;
import app.camera.LensFacing;
import app.camera.ViewSizeMode;
import app.render.PerformanceClass;
import app.render.RenderEngine;
import com.fenriro.sdk.core.params.CameraOrientation;
import com.fenriro.sdk.core.params.FullImageDataParams;

import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * The device camera through Android's camera2 API, run on the camera thread's looper. Preview
 * frames arrive as YUV 4:2:0 images; each is copied into the render engine and the listener is
 * told, so the render thread draws it.
 */
final class Camera2 implements CameraActions {

    private static final String TAG = "Camera2";

    private final CameraRequests requests;
    private final CameraEventListener2 listener;
    private final CameraManager manager;
    private final RenderEngine engine;
    private final Size previewSize;

    /**
     * Set by prepare; the image reader, device and session callbacks all run on its looper.
     */
    private Handler handler;
    /**
     * Front until configure or switchCamera names another side; LensFacing.NONE leaves it
     * unchanged.
     */
    private LensFacing facing = LensFacing.FRONT;
    /**
     * Degrees from configure's po, combined with sensorOrientation in frameOrientation and also
     * passed with each frame.
     */
    private int deviceOrientation;
    /**
     * Applied to frames only while the front camera is in use.
     */
    private boolean mirror = true;
    private ViewSizeMode viewSizeMode = ViewSizeMode.getDefault();

    private CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader reader;
    /**
     * True from manager.openCamera until onOpened accepts a device or closeCamera runs; with
     * openingId it lets stale callbacks be told apart.
     */
    private boolean opening;
    private int sensorOrientation;
    /**
     * Sensor pixel area that crop and metering rectangles are measured in; null until a camera's
     * characteristics have been read.
     */
    private Rect activeArray;
    /**
     * 1 means the camera has no digital zoom, so the crop factor stays 1 at any zoom value.
     */
    private float maxZoom = 1f;

    private boolean torch;
    private boolean flash;
    private boolean stabilization;
    /**
     * Pinch value on a 0..1000 scale; 0 or less sends no crop region at all.
     */
    private int zoom;
    /**
     * Null keeps continuous video autofocus; a tap sets it and switches to single-scan autofocus
     * on this area.
     */
    private MeteringRectangle metering;
    /**
     * Asks the next updateRequest for one autofocus trigger, sent once and then cleared.
     */
    private boolean focusPending;
    private String openingId;

    Camera2(CameraRequests requests, CameraEventListener2 listener, Context context, RenderEngine engine,
            Size previewSize, PerformanceClass performanceClass, FrameProcessor frameProcessor, ViewSizeMode vMode) {
        this.requests = requests;
        this.listener = listener;
        this.manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.engine = engine;
        this.previewSize = previewSize;
        // A null mode keeps ViewSizeMode.getDefault().
        if (vMode != null) {
            viewSizeMode = vMode;
        }
    }

    @Override
    public void prepare() {
        handler = new Handler(Looper.myLooper());
    }

    @Override
    public void openCamera() {
        // A call while a camera is open or opening does nothing, so reopening needs closeCamera
        // first, as configure does.
        if (device != null || opening) {
            return;
        }
        try {
            String id = findCamera();
            if (id == null) {
                requests.requestInfo("No camera found");
                return;
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            sensorOrientation = CameraCharacteristicsUtils.getSensorOrientation(characteristics);
            activeArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Float max = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            maxZoom = max != null ? max : 1f;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // A missing preview size is only reported; the reader is still made at previewSize and
            // the open goes on.
            if (map != null && !CameraCharacteristicsUtils.supportsOutputSize(map, previewSize)) {
                requests.requestInfo("Camera " + id + " has no " + previewSize + " output");
            }
            // Two images let acquireLatestImage drop an older frame; the reader exists before the
            // device opens so the session can target its surface.
            reader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(this::onImageAvailable, handler);
            // Set just before manager.openCamera so onOpened can tell this request from earlier
            // ones.
            opening = true;
            openingId = id;
            manager.openCamera(id, deviceCallback, handler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            // manager.openCamera may throw after opening was set, so it is reset here and the
            // reader closed, leaving the next openCamera a clean start.
            opening = false;
            if (reader != null) {
                reader.close();
                reader = null;
            }
            Log.w(TAG, "Cannot open camera", e);
            requests.requestInfo("Cannot open camera: " + e.getMessage());
        }
    }

    /**
     * Returns the first camera on the wanted side, else the first camera of any side, and null
     * only when the device lists none; any facing other than BACK looks for a front lens.
     */
    private String findCamera() throws CameraAccessException {
        String[] ids = manager.getCameraIdList();
        int wanted = facing == LensFacing.BACK
                ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
        for (String id : ids) {
            if (CameraCharacteristicsUtils.getLensFacing(manager.getCameraCharacteristics(id)) == wanted) {
                return id;
            }
        }
        // A device with one camera records with it whatever its side.
        return ids.length > 0 ? ids[0] : null;
    }

    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // A device opened for an earlier request (closed or switched since) is not used.
            if (!opening || !camera.getId().equals(openingId)) {
                camera.close();
                return;
            }
            // The device is kept before its session exists, so closeCamera can close it while the
            // session is still being configured.
            opening = false;
            device = camera;
            try {
                camera.createCaptureSession(Collections.singletonList(reader.getSurface()), sessionCallback, handler);
            } catch (CameraAccessException e) {
                requests.requestInfo("Cannot start camera session: " + e.getMessage());
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // Only the current device clears the state; a disconnect from a device already
            // replaced leaves the new one open.
            camera.close();
            if (device == camera) {
                closeCamera();
            }
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            // An error on the camera still being opened also resets opening and closes the reader.
            if (device == camera || opening && camera.getId().equals(openingId)) {
                closeCamera();
            }
            requests.requestInfo("Camera error " + error);
        }
    };

    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(@NonNull CameraCaptureSession cameraSession) {
            // A null device means closeCamera ran while the session was configuring, so the late
            // session is closed.
            if (device == null) {
                cameraSession.close();
                return;
            }
            session = cameraSession;
            // The repeating request goes out first, then the listener side learns the rotation and
            // that the camera is ready.
            updateRequest();
            requests.requestRotation(sensorOrientation);
            requests.requestReady();
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession cameraSession) {
            requests.requestInfo("Camera session cannot be configured");
        }
    };

    /** Sends the repeating preview request with the current flash, zoom, focus and stabilization. */
    private void updateRequest() {
        // Without a session, settings wait in their fields until onConfigured calls this.
        if (session == null || device == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            builder.addTarget(reader.getSurface());
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            // Torch keeps the flash lit; automatic flash is chosen only when the torch is off.
            builder.set(CaptureRequest.FLASH_MODE, torch ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            builder.set(CaptureRequest.CONTROL_AE_MODE, flash && !torch
                    ? CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH : CaptureRequest.CONTROL_AE_MODE_ON);
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, stabilization
                    ? CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON : CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
            Rect crop = cropRegion();
            if (crop != null) {
                builder.set(CaptureRequest.SCALER_CROP_REGION, crop);
            }
            // Autofocus and exposure share the tapped rectangle, and single-scan autofocus lets
            // the trigger below run one focus pass there.
            if (metering != null) {
                MeteringRectangle[] regions = {metering};
                builder.set(CaptureRequest.CONTROL_AF_REGIONS, regions);
                builder.set(CaptureRequest.CONTROL_AE_REGIONS, regions);
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            } else {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            }
            // The trigger goes in a single capture after the repeating request, so it fires once
            // instead of on every frame.
            session.setRepeatingRequest(builder.build(), null, handler);
            if (focusPending) {
                focusPending = false;
                builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                session.capture(builder.build(), null, handler);
            }
        } catch (CameraAccessException | IllegalStateException e) {
            Log.w(TAG, "Cannot update camera request", e);
        }
    }

    /**
     * The sensor area shown: zoom 0..1000 (the pinch's ProgressTracker range) goes from the whole
     * sensor to the largest digital zoom.
     */
    private Rect cropRegion() {
        if (activeArray == null || zoom <= 0) {
            return null;
        }
        // Zoom above 1000 is clamped. Example: a 4000x3000 array at 0,0, maxZoom 4 and zoom 500
        // give factor 2.5, a 1600x1200 crop and Rect(1200, 900, 2800, 2100), centred on the
        // sensor.
        float factor = 1f + (maxZoom - 1f) * Math.min(zoom, 1000) / 1000f;
        int w = Math.round(activeArray.width() / factor);
        int h = Math.round(activeArray.height() / factor);
        int left = activeArray.left + (activeArray.width() - w) / 2;
        int top = activeArray.top + (activeArray.height() - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    private void onImageAvailable(ImageReader imageReader) {
        // Takes the newest frame and drops any older queued ones; null when no new frame is
        // waiting.
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            Image.Plane[] planes = image.getPlanes();
            // A frame with fewer than three planes is skipped, and the finally block still returns
            // it to the reader.
            if (planes == null || planes.length < 3) {
                return;
            }
            // The image goes back to the reader below, so the engine gets copies of its planes.
            FullImageDataParams params = new FullImageDataParams(
                    image.getWidth(), image.getHeight(),
                    copy(planes[0].getBuffer()), copy(planes[1].getBuffer()), copy(planes[2].getBuffer()),
                    planes[0].getRowStride(), planes[1].getRowStride(), planes[2].getRowStride(),
                    planes[0].getPixelStride(), planes[1].getPixelStride(), planes[2].getPixelStride(),
                    frameOrientation(), mirror && facing == LensFacing.FRONT, deviceOrientation,
                    ImageFormat.YUV_420_888);
            // The time of processing, not the sensor's; the same value goes to the engine and the
            // listener so both refer to one frame.
            long timestampNs = System.nanoTime();
            engine.processFullImage(params, timestampNs);
            // The listener hears of the frame only after the engine holds its copy, so a draw it
            // triggers finds the data.
            listener.onFrameAvailable(timestampNs);
        } finally {
            image.close();
        }
    }

    /**
     * Copies from position to limit through a duplicate, leaving the source position unchanged,
     * and rewinds so the copy reads from index 0.
     */
    private static ByteBuffer copy(ByteBuffer src) {
        ByteBuffer dst = ByteBuffer.allocateDirect(src.remaining());
        dst.put(src.duplicate());
        dst.rewind();
        return dst;
    }

    /** How far the frame is turned against the screen, from the sensor and device orientations. */
    private CameraOrientation frameOrientation() {
        // Example with a 270 degree sensor and device at 90: the front camera gives (270+90)%360 =
        // 0, DEG_0; the back camera gives (270-90+360)%360 = 180, DEG_180.
        int degrees = facing == LensFacing.FRONT
                ? (sensorOrientation + deviceOrientation) % 360
                : (sensorOrientation - deviceOrientation + 360) % 360;
        // Integer division rounds a value that is not a multiple of 90 down, so 100 degrees maps
        // to DEG_90.
        switch (degrees / 90) {
            case 1:
                return CameraOrientation.DEG_90;
            case 2:
                return CameraOrientation.DEG_180;
            case 3:
                return CameraOrientation.DEG_270;
            default:
                return CameraOrientation.DEG_0;
        }
    }

    @Override
    public void closeCamera() {
        // Clearing opening makes a device that opens later be closed in onOpened; each field is
        // nulled, so a second call does nothing more.
        opening = false;
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    @Override
    public void setFlashEnabled(boolean b) {
        flash = b;
        updateRequest();
    }

    @Override
    public void setMeteringRegion(float x, float y, int width, int height, boolean enablePriority) {
        // x and y are view pixels inside a width x height view; before a camera's characteristics
        // are read the tap is ignored.
        if (activeArray == null || width <= 0 || height <= 0) {
            return;
        }
        // A square of a tenth of the sensor's shorter side around the tapped point.
        int half = Math.min(activeArray.width(), activeArray.height()) / 20;
        // Example: a 4000x3000 array gives half 150; a tap at 540,960 in a 1080x1920 view maps to
        // 2000,1500, giving a 300x300 rectangle from 1850,1350.
        int cx = activeArray.left + Math.round(x / width * activeArray.width());
        int cy = activeArray.top + Math.round(y / height * activeArray.height());
        int left = Math.max(activeArray.left, cx - half);
        int top = Math.max(activeArray.top, cy - half);
        metering = new MeteringRectangle(left, top, 2 * half, 2 * half,
                enablePriority ? MeteringRectangle.METERING_WEIGHT_MAX : MeteringRectangle.METERING_WEIGHT_DONT_CARE);
        focusPending = true;
        updateRequest();
    }

    @Override
    public void setTorch(boolean toTurn) {
        torch = toTurn;
        updateRequest();
    }

    @Override
    public void configure(LensFacing facing, int po, boolean mirror) {
        // NONE still updates orientation and mirror; a new side reopens only a camera open or
        // opening, otherwise it applies at the next openCamera.
        boolean switched = facing != LensFacing.NONE && facing != this.facing;
        if (facing != LensFacing.NONE) {
            this.facing = facing;
        }
        deviceOrientation = po;
        this.mirror = mirror;
        if (switched && (device != null || opening)) {
            closeCamera();
            openCamera();
        }
    }

    @Override
    public void setStabilization(boolean b) {
        stabilization = b;
        updateRequest();
    }

    @Override
    public void switchCamera() {
        // Goes through configure with the current orientation and mirror, so any reopen follows
        // configure's rules.
        configure(facing.opposite(), deviceOrientation, mirror);
    }

    @Override
    public void setZoom(int zoom) {
        this.zoom = zoom;
        updateRequest();
    }

    @Override
    public void setPreviewCallback(ViewSizeMode vMode) {
        viewSizeMode = vMode;
    }

    @Override
    public void release() {
        // Same as closeCamera; the handler is kept, so the camera can be opened again on the same
        // looper.
        closeCamera();
    }

    /**
     * RGBA (4 bytes a pixel, rows rowStride bytes apart) to planar YUV 4:2:0, BT.601 video range;
     * chroma is taken from the top-left pixel of each 2x2 block.
     */
    static void setCameraRGBATo420(int width, int rowStride, int height, ByteBuffer rgba,
                                   ByteBuffer y, ByteBuffer u, ByteBuffer v) {
        // y gets width*height bytes and u and v (width/2)*(height/2) bytes each, all written by
        // absolute index so buffer positions stay put. Example: white (255,255,255) gives Y 235
        // and U and V 128.
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int i = row * rowStride + col * 4;
                int r = rgba.get(i) & 0xff;
                int g = rgba.get(i + 1) & 0xff;
                int b = rgba.get(i + 2) & 0xff;
                y.put(row * width + col, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int c = (row / 2) * (width / 2) + col / 2;
                    u.put(c, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    v.put(c, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
    }

    /**
     * Turns a planar YUV 4:2:0 picture of width x height a quarter turn clockwise: the result is
     * height wide and width tall.
     */
    static void rotate420(int width, int height, ByteBuffer y, ByteBuffer u, ByteBuffer v,
                          ByteBuffer outY, ByteBuffer outU, ByteBuffer outV) {
        // The chroma planes are half as wide and half as tall, so they turn with halved sizes.
        rotatePlane(width, height, y, outY);
        rotatePlane(width / 2, height / 2, u, outU);
        rotatePlane(width / 2, height / 2, v, outV);
    }

    /**
     * Reads src as width-wide rows and writes dst as height-wide rows; with width 4 and height 2,
     * the pixel at row 0, col 0 goes to index 1, the top-right of the turned picture.
     */
    private static void rotatePlane(int width, int height, ByteBuffer src, ByteBuffer dst) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // (col, row) lands in column height-1-row of row col.
                dst.put(col * height + (height - 1 - row), src.get(row * width + col));
            }
        }
    }
}
