/*
 * Window-system stand-in: Robolectric creates no surface for a SurfaceView. This shadow gives each
 * attached SurfaceView one the size of the view (the display's while it is not laid out), announces
 * it to the holder's callbacks on the main looper, gives lockCanvas a canvas of that size, and
 * destroys the surface when the view leaves the window.
 */
package com.renlaria.digiformsdk.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class WindowSurface extends ShadowSurfaceView {
    @RealObject
    private SurfaceView realView;
    private Bitmap surface;
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return surface == null ? null : new Canvas(surface);
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void onAttachedToWindow() {
        new Handler(Looper.getMainLooper()).post(() -> {
            DisplayMetrics metrics = realView.getResources().getDisplayMetrics();
            int w = realView.getWidth() > 0 ? realView.getWidth() : metrics.widthPixels;
            int h = realView.getHeight() > 0 ? realView.getHeight() : metrics.heightPixels;
            surface = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
            // The format is always reported as RGBA_8888, whatever was asked for with setFormat,
            // unlike a real surface.
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, w, h);
        });
    }

    @Implementation
    protected void onDetachedFromWindow() {
        if (surface == null) return;
        surface = null;
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
    }
}
