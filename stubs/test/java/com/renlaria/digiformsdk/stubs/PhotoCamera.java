/*
 * Device stand-in: the camera (android.hardware.Camera) under Robolectric. It extends Robolectric's own
 * camera shadow and behaves like a camera pointed at one photo: the file named by the system
 * property "camera.photo". While the preview runs it sends that photo as NV21 frames at the preview
 * size, every 33 ms on the main looper; takePicture hands the jpeg callback the file's bytes; autoFocus
 * reports focus. With no photo set it sends no frames and an empty picture.
 */
package com.renlaria.digiformsdk.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Camera.class)
public class PhotoCamera extends ShadowCamera {
    public static final String PHOTO_PROPERTY = "camera.photo";

    @RealObject
    private Camera realCamera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Camera.PreviewCallback callback;
    private boolean running;
    private String framePhoto;
    private long frameModified;
    private byte[] frame;
    private final Runnable frameSender = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            byte[] frame = previewFrame();
            if (frame != null && callback != null) callback.onPreviewFrame(frame, realCamera);
            if (running) handler.postDelayed(this, 33);
        }
    };

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        callback = cb;
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        if (!running) {
            running = true;
            handler.post(frameSender);
        }
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        running = false;
        handler.removeCallbacks(frameSender);
    }

    @Implementation
    protected void release() {
        stopPreview();
        super.release();
    }

    @Implementation
    protected void autoFocus(final Camera.AutoFocusCallback cb) {
        super.autoFocus(cb);
        // Always reports focus, on a later turn of the main looper, unlike a real camera, which
        // can fail to focus.
        handler.post(() -> cb.onAutoFocus(true, realCamera));
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        stopPreview();
        if (shutter != null) shutter.onShutter();
        if (raw != null) raw.onPictureTaken(null, realCamera);
        // All callbacks run at once inside takePicture, unlike a real camera, which delivers them
        // later; the jpeg bytes are the file as it is, in whatever format, and the picture size
        // set in the parameters is ignored.
        if (jpeg != null) jpeg.onPictureTaken(photoBytes(), realCamera);
    }

    private static byte[] photoBytes() {
        String photo = System.getProperty(PHOTO_PROPERTY);
        try {
            return photo == null ? new byte[0] : Files.readAllBytes(Paths.get(photo));
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** The photo as a preview frame, made again only when the photo setting or file changes. */
    private byte[] previewFrame() {
        String photo = System.getProperty(PHOTO_PROPERTY);
        if (photo == null) return null;
        long modified = new File(photo).lastModified();
        if (!photo.equals(framePhoto) || modified != frameModified) {
            frame = toNv21(BitmapFactory.decodeFile(photo));
            framePhoto = photo;
            frameModified = modified;
        }
        return frame;
    }

    /** The photo scaled to the preview size, as NV21 (a Y plane, then interleaved V and U at half size). */
    private byte[] toNv21(Bitmap bitmap) {
        if (bitmap == null) return null;
        Camera.Size size = realCamera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        int[] argb = new int[w * h];
        Bitmap.createScaledBitmap(bitmap, w, h, true).getPixels(argb, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                nv21[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = w * h + (y / 2) * w + x;
                    nv21[uv] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
