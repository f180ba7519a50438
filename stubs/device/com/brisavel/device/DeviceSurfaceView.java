/*
 * Device stand-in (stubs/, tests and the start runner only): the screen behind a SurfaceView of
 * the Robolectric device. The surface is created when the view is attached to a window and
 * destroyed when it is detached; lockCanvas draws into a bitmap of the view's size (the screen's
 * before the first layout), and unlockCanvasAndPost shows it: getScreen() returns a copy of the
 * last frame posted.
 */
package com.brisavel.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
    @RealObject private SurfaceView surfaceView;
    private final Screen screen = new Screen();

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : screen.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(screen);
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback callback : screen.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceDestroyed(screen);
        }
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return screen;
    }

    /** The last frame posted, or null before the first. */
    public Bitmap getScreen() {
        synchronized (screen) {
            return screen.front == null ? null : screen.front.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    private class Screen extends FakeSurfaceHolder {
        Bitmap back;
        Bitmap front;

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            Rect frame = getSurfaceFrame();
            if (back == null || back.getWidth() != frame.width() || back.getHeight() != frame.height()) {
                back = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(back);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            front = back.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        public Rect getSurfaceFrame() {
            DisplayMetrics metrics = surfaceView.getResources().getDisplayMetrics();
            return surfaceView.getWidth() > 0 && surfaceView.getHeight() > 0
                    ? new Rect(0, 0, surfaceView.getWidth(), surfaceView.getHeight())
                    : new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
    }
}
