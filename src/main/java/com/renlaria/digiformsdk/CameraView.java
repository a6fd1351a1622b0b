/*
 * Drives an android.hardware.Camera for CameraViewBase. startCamera opens the camera with the
 * chosen flash mode and auto focus, sizes a buffer for NV21 preview data and starts frames flowing
 * to onPreviewFrame. onPreviewFrame turns each frame into a reused RGBA or grey Mat and passes it
 * to deliverAndDrawFrame. stopCamera undoes this in reverse order. autoFocus and takePicture act
 * on the open camera, while setFlash only affects the next open.
 */
package com.renlaria.digiformsdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.io.IOException;
import java.util.List;

/**
 * The scan screen's camera view over android.hardware.Camera: NV21 preview frames become Mats for
 * the listener; the camera draws into an off-screen texture, the view shows the processed frames.
 */
public class CameraView extends CameraViewBase implements Camera.PreviewCallback {

    private final int cameraId;
    /**
     * Package-private so the tests can read the open camera's parameters; it is null whenever the
     * camera is closed or failed to open.
     */
    Camera camera;
    /**
     * 99 is neither 0 nor 1, so a new view starts with auto flash.
     */
    private int flash = 99;
    /**
     * Volatile because autoFocus sets it on the caller's thread while the focus callback clears it
     * on the camera's thread.
     */
    private volatile boolean focusing;
    /**
     * NV21 holds a full-size Y plane followed by an interleaved VU plane of half the height. A
     * 640x480 preview therefore needs 720 rows of 640 bytes, 460800 in all.
     */
    private Mat yuvFrame;
    /**
     * Reused for every frame so conversion does not allocate a new Mat each time.
     */
    private final Mat frame = new Mat();

    public CameraView(Context context, int cameraId) {
        super(context);
        this.cameraId = cameraId;
    }

    @Override
    protected boolean startCamera() {
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters params = camera.getParameters();
            params.setPreviewFormat(ImageFormat.NV21);
            String flashMode = flash == 0 ? Camera.Parameters.FLASH_MODE_OFF
                    : flash == 1 ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_AUTO;
            List<String> flashModes = params.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(flashMode)) params.setFlashMode(flashMode);
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(params);

            // Read back after setParameters so the frame size is the one the camera actually uses.
            Camera.Size size = camera.getParameters().getPreviewSize();
            frameWidth = size.width;
            frameHeight = size.height;
            yuvFrame = new Mat(frameHeight + frameHeight / 2, frameWidth, CvType.CV_8UC1);

            // The preview needs a target, but the view draws the processed frames itself, so this
            // texture is never shown.
            camera.setPreviewTexture(new SurfaceTexture(10));
            camera.setPreviewCallback(this);
            camera.startPreview();
            return true;
        } catch (RuntimeException | IOException e) {
            // Any failure releases a half-opened camera and returns false. That leaves
            // CameraViewBase not started, so a later state change tries again.
            if (camera != null) camera.release();
            camera = null;
            return false;
        }
    }

    @Override
    protected void stopCamera() {
        // The callback is removed first so no frame arrives while the camera is being released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        focusing = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera c) {
        // Drops frames that arrive after stopCamera, and any buffer shorter than the NV21 layout
        // sized in startCamera.
        if (camera == null || data == null || data.length < yuvFrame.total()) return;
        yuvFrame.put(0, 0, data);
        Imgproc.cvtColor(yuvFrame, frame, captureFormat == 1 ? Imgproc.COLOR_YUV2RGBA_NV21 : Imgproc.COLOR_YUV2GRAY_NV21);
        deliverAndDrawFrame(frame);
    }

    /** 0 off, 1 on, any other value auto; applied when the camera is opened next. */
    public void setFlash(int flash) {
        this.flash = flash;
    }

    public void autoFocus() {
        if (camera == null) return;
        focusing = true;
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera c) {
                focusing = false;
            }
        });
    }

    public boolean getIsFocusing() {
        return focusing;
    }

    public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (camera == null) return;
        // Frames stop before the shot, and the preview callback is not set again here.
        camera.setPreviewCallback(null);
        camera.takePicture(shutter, raw, jpeg);
    }
}
