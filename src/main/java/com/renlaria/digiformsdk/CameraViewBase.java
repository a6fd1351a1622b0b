/*
 * Keeps the camera running exactly while the view is enabled and its surface exists. checkState
 * enforces this and is called on every enable, disable and surface change. Subclasses supply
 * startCamera and stopCamera and call deliverAndDrawFrame for each frame. That method gives the
 * frame to the listener, turns the returned Mat into an ARGB bitmap kept in frameBitmap, and draws
 * it centred and scaled to fit, with black bars. The pixel buffers are reused and reallocated only
 * when the frame size changes.
 */
package com.renlaria.digiformsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * A SurfaceView that shows camera frames. The camera runs while the view is enabled and its surface
 * exists; each frame goes to the listener, and the Mat it returns is drawn on the view (null draws
 * nothing).
 */
public abstract class CameraViewBase extends SurfaceView implements SurfaceHolder.Callback {

    public interface CameraViewListener {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(Mat rgba);
    }

    /** 1 hands frames to the listener as RGBA Mats, any other value as grey ones. */
    protected int captureFormat = 1;
    protected int frameWidth;
    protected int frameHeight;
    private CameraViewListener listener;
    private boolean enabled;
    private boolean surfaceExists;
    /**
     * True only after startCamera succeeded, so stopCamera never runs for a camera that failed to
     * open.
     */
    private boolean started;
    /** The frame last shown. */
    Bitmap frameBitmap;
    /**
     * Sized w*h and w*h*4 together with frameBitmap, so the copy loop never runs past either
     * buffer.
     */
    private int[] framePixels;
    private byte[] frameBytes;
    private final Mat frameRgba = new Mat();

    public CameraViewBase(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setCvCameraViewListener(CameraViewListener listener) {
        this.listener = listener;
    }

    public void setCaptureFormat(int format) {
        captureFormat = format;
    }

    public void enableView() {
        enabled = true;
        checkState();
    }

    public void disableView() {
        enabled = false;
        checkState();
    }

    /**
     * Nothing happens here; the surface counts as existing only from surfaceChanged on, once its
     * size is known.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceExists = true;
        checkState();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceExists = false;
        checkState();
    }

    private void checkState() {
        // A failed start leaves started false, so the next call tries again. The listener hears of
        // a start only if it succeeded.
        if (enabled && surfaceExists && !started) {
            started = startCamera();
            if (started && listener != null) listener.onCameraViewStarted(frameWidth, frameHeight);
        } else if (!(enabled && surfaceExists) && started) {
            stopCamera();
            started = false;
            if (listener != null) listener.onCameraViewStopped();
        }
    }

    /** Opens the camera and starts its preview; sets frameWidth and frameHeight. */
    protected abstract boolean startCamera();

    protected abstract void stopCamera();

    /** Hands a frame (RGBA or grey, as captureFormat says) to the listener and draws what it returns. */
    protected void deliverAndDrawFrame(Mat frame) {
        Mat shown = listener != null ? listener.onCameraFrame(frame) : frame;
        if (shown == null || shown.empty()) return;

        // Grey frames are widened to RGBA, and colour frames swap R and B so the bytes read B, G,
        // R, A.
        Imgproc.cvtColor(shown, frameRgba, shown.channels() == 1 ? Imgproc.COLOR_GRAY2RGBA : Imgproc.COLOR_RGBA2BGRA);
        int w = frameRgba.cols(), h = frameRgba.rows();
        // The bitmap and both arrays are rebuilt only when the frame size changes, and always
        // together.
        if (frameBitmap == null || frameBitmap.getWidth() != w || frameBitmap.getHeight() != h) {
            frameBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            framePixels = new int[w * h];
            frameBytes = new byte[w * h * 4];
        }
        frameRgba.get(0, 0, frameBytes);
        // BGRA bytes are ARGB ints read in little-endian order.
        for (int i = 0; i < framePixels.length; i++) {
            // For example, bytes 0x10, 0x20, 0x30, 0xff give 0xff302010: alpha 0xff, red 0x30,
            // green 0x20, blue 0x10.
            int j = i * 4;
            framePixels[i] = (frameBytes[j] & 0xff) | (frameBytes[j + 1] & 0xff) << 8 | (frameBytes[j + 2] & 0xff) << 16
                    | (frameBytes[j + 3] & 0xff) << 24;
        }
        frameBitmap.setPixels(framePixels, 0, w, 0, 0, w, h);

        Canvas canvas = getHolder().lockCanvas();
        // lockCanvas gives null when the surface is gone; frameBitmap still holds this frame.
        if (canvas == null) return;
        canvas.drawColor(Color.BLACK);
        // For example, a 640x480 frame on a 1080x1920 canvas gives scale min(1.6875, 4) = 1.6875.
        // That makes a 1080x810 picture with left 0 and top (1920-810)/2 = 555.
        float scale = Math.min(canvas.getWidth() / (float) w, canvas.getHeight() / (float) h);
        int dw = Math.round(w * scale), dh = Math.round(h * scale);
        int left = (canvas.getWidth() - dw) / 2, top = (canvas.getHeight() - dh) / 2;
        canvas.drawBitmap(frameBitmap, null, new Rect(left, top, left + dw, top + dh), null);
        getHolder().unlockCanvasAndPost(canvas);
    }
}
