/*
 * Robolectric tests that attach a wallpaper engine at 480 by 800 pixels and check its zoom
 * controller's dezoom factor, centre and change notifications. Each test drives the engine with
 * touches, home-screen offset changes and visibility or surface events, and lets time pass with
 * run(ms), which the tests treat as elapsed milliseconds. The engine, its controller and the base
 * controller are rebuilt before every test, so no state carries between tests.
 */
package com.cysavan.portugal2012;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.cysavan.portugal2012.AppStart.run;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.cysavan.deepzoom.UI.TiledImageBaseController;
import com.cysavan.deepzoom.UI.TiledImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallPaperServiceTest {
    private WallPaperService.DeepZoomEngine engine;
    private WallPaperController ctrl;
    private TiledImageBaseController base;

    @Before
    public void attach() throws Exception {
        engine = AppStart.attachWallpaper(480, 800);
        // Reads the engine's private field by name, so renaming that field breaks every test here.
        ctrl = ReflectionHelpers.getField(engine, "tiCtr");
        base = ctrl.getBaseController();
    }

    /** Runs the loader until the view has drawn tiles over its background. */
    public static Bitmap frame(TiledImageView view, int width, int height) throws InterruptedException {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Draws up to 100 times, 20 ms apart, stopping once the centre pixel differs from
        // BACKGROUND; if tiles never arrive, the last frame is returned and the caller's assertion
        // fails.
        for (int i = 0; i < 100; i++) {
            view.doDraw(new Canvas(frame));
            if (frame.getPixel(width / 2, height / 2) != BACKGROUND) break;
            Thread.sleep(20);
        }
        return frame;
    }

    /**
     * Opaque ARGB colour of the view before any tile is drawn.
     */
    public static final int BACKGROUND = 0xfff7eac6;

    @Test
    public void firstFrameThenZoomCycleRedrawsTheWallpaper() throws Exception {
        assertEquals(new Rect(0, 0, 480, 800), base.getViewScreen());
        // 1000 / 480 ≈ 2.0833 image units per screen pixel, so the whole image width fits the
        // 480-pixel screen.
        assertEquals(1000f / 480, base.getDezoomFactor(), 1e-4);
        assertNotEquals(BACKGROUND, frame(ReflectionHelpers.getField(engine, "view"), 480, 800).getPixel(240, 400));
        // the engine is already a listener of every image change
        assertFalse(ctrl.setOnImageChangeListener(engine));
        // A one-element array lets the lambda change the count.
        int[] frames = new int[1];
        // The pre-increment leaves the count at 1 or more, so the listener always returns true.
        ctrl.setOnImageChangeListener(() -> ++frames[0] > 0);
        run(4000);
        // No change in the first 4000 ms, so the cycle is still waiting before its first zoom.
        assertEquals(0, frames[0]);
        run(3300);
        assertEquals(0.5f, base.getDezoomFactor(), 1e-3);
        // Zooming in gives 62 notifications, and zooming back out at 67 gives 62 more.
        assertEquals(62, frames[0]);
        run(4096 + 3300);
        assertEquals(base.getDezoomMax(), base.getDezoomFactor(), 1e-3);
        assertEquals(124, frames[0]);
    }

    @Test
    public void tapZoomsTowardItDragPansWhenZoomedInAndOffsetsMove() {
        PointF whole = base.getCenter();
        AppStart.touch(engine, MotionEvent.ACTION_DOWN, 200, 400);
        AppStart.touch(engine, MotionEvent.ACTION_MOVE, 150, 300);
        AppStart.touch(engine, MotionEvent.ACTION_UP, 150, 300);
        // While the whole image is shown, a drag leaves the centre unchanged.
        assertEquals(whole, base.getCenter());

        AppStart.touch(engine, MotionEvent.ACTION_DOWN, 100, 200);
        AppStart.touch(engine, MotionEvent.ACTION_UP, 100, 200);
        run(3300);
        assertEquals(0.5f, base.getDezoomFactor(), 1e-3);
        // the tap is at x 100 * 1000 / 480 in the image; y is brought back in bounds (400 / 2)
        assertEquals(100 * 1000f / 480, base.getCenter().x, 0.5);
        assertEquals(200, base.getCenter().y, 0.5);

        // the image follows the home screen's pixel offsets, either way
        PointF zoomed = base.getCenter();
        engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -240, 0);
        // A -240 pixel offset at factor 0.5 moves the centre by 240 × 0.5 = 120 image units.
        assertEquals(zoomed.x + 120, base.getCenter().x, 1e-3);
        engine.onOffsetsChanged(0, 0, 0.5f, 0, 0, 0);
        assertEquals(zoomed.x, base.getCenter().x, 1e-3);

        zoomed = base.getCenter();
        AppStart.touch(engine, MotionEvent.ACTION_DOWN, 200, 400);
        AppStart.touch(engine, MotionEvent.ACTION_MOVE, 150, 300);
        AppStart.touch(engine, MotionEvent.ACTION_UP, 150, 300);
        // A drag of (-50, -100) screen pixels at factor 0.5 moves the centre by (+25, +50).
        assertEquals(zoomed.x + 25, base.getCenter().x, 1e-3);
        assertEquals(zoomed.y + 50, base.getCenter().y, 1e-3);
        // the short wait (1 s) is over: zooming back out has begun
        run(2000);
        assertTrue(base.getDezoomFactor() > 0.6f);
        // an offsets change during that zoom leaves the cycle going: it waits, then zooms in again
        engine.onOffsetsChanged(0, 0, 0.5f, 0, 0, 0);
        run(4096 + 3300);
        assertEquals(0.5f, base.getDezoomFactor(), 1e-3);
    }

    @Test
    public void hiddenOrDestroyedStopsTheCycleAndShownZoomsBackOut() throws Exception {
        // shown during a zoom: that zoom is dropped and the image comes back whole
        AppStart.touch(engine, MotionEvent.ACTION_DOWN, 100, 200);
        AppStart.touch(engine, MotionEvent.ACTION_UP, 100, 200);
        run(1000);
        // This arrives 1000 ms into the zoom caused by the tap.
        engine.onVisibilityChanged(true);
        run(3300);
        assertEquals(base.getDezoomMax(), base.getDezoomFactor(), 1e-3);

        AppStart.touch(engine, MotionEvent.ACTION_DOWN, 100, 200);
        AppStart.touch(engine, MotionEvent.ACTION_UP, 100, 200);
        run(3300);
        engine.onVisibilityChanged(false);
        // While hidden, 20 s pass with no zoom out, so the factor stays at 0.5.
        run(20000);
        assertEquals(0.5f, base.getDezoomFactor(), 1e-3);

        engine.onVisibilityChanged(true);
        run(3300);
        assertEquals(base.getDezoomMax(), base.getDezoomFactor(), 1e-3);

        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        // After the surface is destroyed, the factor stays at its maximum, with no new zoom in.
        run(20000);
        assertEquals(base.getDezoomMax(), base.getDezoomFactor(), 1e-3);
    }
}
