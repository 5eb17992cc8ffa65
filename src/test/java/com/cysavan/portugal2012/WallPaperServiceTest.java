package com.cysavan.portugal2012;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.cysavan.deepzoom.UI.TiledImageBaseController;
import com.cysavan.deepzoom.UI.TiledImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WallPaperServiceTest {
    private IWallpaperEngine iEngine;
    private WallPaperService.DeepZoomEngine engine;
    private WallPaperController ctrl;
    private TiledImageBaseController base;
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    /** Binds the service and attaches an engine at 480x800, as the system does for a live wallpaper. */
    @Before
    public void attach() throws Exception {
        WallPaperService service = Robolectric.setupService(WallPaperService.class);
        IWallpaperService binder = IWallpaperService.Stub.asInterface(
                service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
        binder.attach(new IWallpaperConnection.Stub() {
            public void attachEngine(IWallpaperEngine e, int displayId) { iEngine = e; }
            public void engineShown(IWallpaperEngine e) { }
            public ParcelFileDescriptor setWallpaper(String name) { return null; }
            public void onWallpaperColorsChanged(WallpaperColors c, int d) { }
            public void onLocalWallpaperColorsChanged(RectF a, WallpaperColors c, int d) { }
        }, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false, 480, 800, new Rect(),
                Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
        looper.idle();
        engine = ReflectionHelpers.getField(iEngine, "mEngine");
        ctrl = ReflectionHelpers.getField(engine, "tiCtr");
        base = ctrl.getBaseController();
    }

    private void run(long ms) {
        looper.idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Runs the loader until the view has drawn tiles over its background. */
    public static Bitmap frame(TiledImageView view, int width, int height) throws InterruptedException {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 100; i++) {
            view.doDraw(new Canvas(frame));
            if (frame.getPixel(width / 2, height / 2) != BACKGROUND) break;
            Thread.sleep(20);
        }
        return frame;
    }

    public static final int BACKGROUND = 0xfff7eac6;

    @Test
    public void firstFrameThenZoomCycleRedrawsTheWallpaper() throws Exception {
        assertEquals(new Rect(0, 0, 480, 800), base.getViewScreen());
        assertEquals(1000f / 480, base.getDezoomFactor(), 1e-4);
        assertNotEquals(BACKGROUND, frame(ReflectionHelpers.getField(engine, "view"), 480, 800).getPixel(240, 400));
        // the engine is already a listener of every image change
        assertFalse(ctrl.setOnImageChangeListener(engine));
        int[] frames = new int[1];
        ctrl.setOnImageChangeListener(() -> ++frames[0] > 0);
        run(4000);
        assertEquals(0, frames[0]);
        run(3300);
        assertEquals(0.5f, base.getDezoomFactor(), 1e-3);
        assertEquals(62, frames[0]);
        run(4096 + 3300);
        assertEquals(base.getDezoomMax(), base.getDezoomFactor(), 1e-3);
        assertEquals(124, frames[0]);
    }

    @Test
    public void tapZoomsTowardItDragPansWhenZoomedInAndOffsetsMove() {
        PointF whole = base.getCenter();
        touch(MotionEvent.ACTION_DOWN, 200, 400);
        touch(MotionEvent.ACTION_MOVE, 150, 300);
        touch(MotionEvent.ACTION_UP, 150, 300);
        assertEquals(whole, base.getCenter());

        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        run(3300);
        assertEquals(0.5f, base.getDezoomFactor(), 1e-3);
        // the tap is at x 100 * 1000 / 480 in the image; y is brought back in bounds (400 / 2)
        assertEquals(100 * 1000f / 480, base.getCenter().x, 0.5);
        assertEquals(200, base.getCenter().y, 0.5);

        PointF zoomed = base.getCenter();
        engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, 0, 0);
        assertEquals(zoomed.x + 0.25f, base.getCenter().x, 1e-3);

        zoomed = base.getCenter();
        touch(MotionEvent.ACTION_DOWN, 200, 400);
        touch(MotionEvent.ACTION_MOVE, 150, 300);
        touch(MotionEvent.ACTION_UP, 150, 300);
        assertEquals(zoomed.x + 25, base.getCenter().x, 1e-3);
        assertEquals(zoomed.y + 50, base.getCenter().y, 1e-3);
        // the short wait (1 s) is over: zooming back out has begun
        run(2000);
        assertTrue(base.getDezoomFactor() > 0.6f);
    }

    @Test
    public void hiddenOrDestroyedStopsTheCycleAndShownZoomsBackOut() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        run(3300);
        engine.onVisibilityChanged(false);
        run(20000);
        assertEquals(0.5f, base.getDezoomFactor(), 1e-3);

        engine.onVisibilityChanged(true);
        run(3300);
        assertEquals(base.getDezoomMax(), base.getDezoomFactor(), 1e-3);

        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        run(20000);
        assertEquals(base.getDezoomMax(), base.getDezoomFactor(), 1e-3);
    }
}
