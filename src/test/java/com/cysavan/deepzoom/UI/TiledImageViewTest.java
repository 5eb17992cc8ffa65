/*
 * Exercises the threads behind the tiled image views: a frame drawing a tile on another thread
 * while the tile set is emptied must finish without error, a redraw asked during a frame must lead
 * to another lockCanvas, and the old view's bitmap loader thread must end on detach and run again
 * on attach. The threads are synchronised with latches and semaphores, and each wait is bounded at
 * 2 s.
 */
package com.cysavan.deepzoom.UI;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.cysavan.deepzoom.model.Tile;
import com.cysavan.deepzoom.model.TilesPyramidOnAsset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

/** The views' threads: the draw thread, the loader, and drawing while the tile set changes. */
@RunWith(RobolectricTestRunner.class)
public class TiledImageViewTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * A view with no parent and no surface; the tests drive its threads directly.
     */
    private final TiledImageView view = new TiledImageView(ctx);

    /**
     * A small 10x10 bitmap to give each canvas a target.
     */
    private static Bitmap bitmap() {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void aTileRemovedWhileItIsDrawnIsRecycledOnlyAfterTheDraw() throws Exception {
        // The gateau level 4 is a single tile; the loader fills tileViews off the test thread, so
        // the map is polled for up to 2 s.
        view.set(new TilesPyramidOnAsset(ctx, "gateau").get(4).getTiles());
        Map<Tile, ?> loaded = ReflectionHelpers.getField(view, "tileViews");
        for (int i = 0; i < 100 && loaded.isEmpty(); i++) Thread.sleep(20);
        assertEquals(1, loaded.size());

        CountDownLatch drawing = new CountDownLatch(1);
        // A canvas that opens the latch at its first drawBitmap and then sleeps 300 ms, holding
        // the frame in the middle of drawing the tile.
        Canvas slow = new Canvas(bitmap()) {
            @Override
            public void drawBitmap(Bitmap bmp, Rect src, Rect dst, Paint paint) {
                drawing.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                super.drawBitmap(bmp, src, dst, paint);
            }
        };
        // An error on the draw thread would not fail the test by itself, so it is caught here and
        // checked after join.
        Throwable[] failure = new Throwable[1];
        Thread frame = new Thread(() -> {
            try {
                view.doDraw(slow);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        frame.start();
        // Waits until the frame is inside drawBitmap before the tile set is changed.
        assertTrue(drawing.await(2, SECONDS));
        // The tile is removed while it is still being drawn; the frame must still finish without
        // throwing.
        view.set(Collections.emptySet());
        frame.join();
        assertNull(failure[0]);
    }

    @Test
    public void aRedrawAskedWhileAFrameIsDrawnGetsAFrameOfItsOwn() throws Exception {
        Semaphore frames = new Semaphore(0);
        CountDownLatch asked = new CountDownLatch(1);
        // A proxy SurfaceHolder on which every method but lockCanvas returns null; lockCanvas
        // counts a frame, then blocks until asked is released or 2 s pass.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
                    if (!method.getName().equals("lockCanvas")) return null;
                    frames.release();
                    asked.await(2, SECONDS);
                    return new Canvas(bitmap());
                });
        // The holder goes into the private field so the draw thread takes its canvases from the
        // proxy.
        ReflectionHelpers.setField(view, "surfaceHolder", holder);
        view.surfaceCreated(holder);
        // The first frame is now blocked in lockCanvas.
        assertTrue(frames.tryAcquire(2, SECONDS));
        // The redraw is asked while that frame is blocked; once it is released, a second
        // lockCanvas must follow within 2 s.
        view.set(Collections.emptySet());
        asked.countDown();
        assertTrue(frames.tryAcquire(2, SECONDS));
        // Ends the draw thread started by surfaceCreated.
        view.surfaceDestroyed(holder);
    }

    @Test
    public void theOldViewsLoaderStopsWhenItIsDetachedAndStartsAgainWhenAttached() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TiledImageView_Old old = new TiledImageView_Old(activity);
        activity.setContentView(old);
        Thread loader = ReflectionHelpers.getField(old, "loadBmpThread");
        ((ViewGroup) old.getParent()).removeView(old);
        loader.join(2000);
        assertFalse(loader.isAlive());

        activity.setContentView(old);
        // The field is read again after reattaching and must hold a live thread.
        assertTrue(((Thread) ReflectionHelpers.getField(old, "loadBmpThread")).isAlive());
    }
}
