/*
 * Puts a DeepZoomView on the gateau asset pyramid inside a plain activity and sends it synthetic
 * one- and two-finger events, checking drag, double tap and pinch against its base controller's
 * centre and dezoom factor. Each event is followed by 20 ms of main looper time so gesture
 * handling keeps pace, and 500 ms after a gesture lets the view settle back in bounds.
 */
package com.cysavan.deepzoom.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.cysavan.portugal2012.AppStart.run;

import android.app.Activity;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeepZoomViewTest {
    private DeepZoomView view;
    private TiledImageBaseController base;
    /**
     * The view's centre in screen pixels, taken after the view has been laid out.
     */
    private float cx, cy;

    @Before
    public void showAssetPyramid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new DeepZoomView(activity, (AttributeSet) null);
        view.setAssetDirName("gateau");
        activity.setContentView(view);
        // 10 ms of looper time lets the view be laid out before its size is read.
        run(10);
        base = ((TiledImageController) ReflectionHelpers.getField(view, "tiCtr")).getBaseController();
        cx = view.getWidth() / 2f;
        cy = view.getHeight() / 2f;
    }

    /** Sends one touch event; xy holds x and y of each pointer that is down. */
    private void touch(int action, float... xy) {
        // xy comes in pairs, one per pointer: (cx - 50, cy, cx + 50, cy) gives n = 2, with pointer
        // ids 0 and 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // After the pointers come meta state 0, button state 0, x and y precision 1, then device
        // id, edge flags, source and flags, all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        run(20);
    }

    @Test
    public void dragPansAndTheEndOfTheGestureBringsItBackInBounds() {
        PointF whole = base.getCenter();
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_MOVE, cx - 40, cy);
        touch(MotionEvent.ACTION_MOVE, cx - 60, cy);
        // The finger moved 60 screen pixels left; multiplying by the dezoom factor turns screen
        // pixels into image units, so the centre must move more than 50 screen pixels' worth to
        // the right.
        assertTrue(base.getCenter().x > whole.x + 50 * base.getDezoomFactor());
        touch(MotionEvent.ACTION_UP, cx - 60, cy);
        run(500);
        // Once the finger lifts and 500 ms pass, the centre returns to where it started, within
        // half an image pixel.
        assertEquals(whole.x, base.getCenter().x, 0.5);
    }

    @Test
    public void doubleTapZoomsTwiceOnThePoint() {
        float whole = base.getDezoomFactor();
        // A point one eighth of the width right of the centre; target is the image point under it
        // before the taps.
        float x = cx + view.getWidth() / 8f;
        PointF target = base.getBaseCoordinates(new PointF(x, cy));
        touch(MotionEvent.ACTION_DOWN, x, cy);
        touch(MotionEvent.ACTION_UP, x, cy);
        // 60 ms plus the 20 ms after each event separates the two taps.
        run(60);
        touch(MotionEvent.ACTION_DOWN, x, cy);
        touch(MotionEvent.ACTION_UP, x, cy);
        run(1000);
        // The double tap halves the dezoom factor and centres the image on the tapped point.
        assertEquals(whole / 2, base.getDezoomFactor(), 1e-3);
        assertEquals(target.x, base.getCenter().x, 0.5);
    }

    private void pinch(int fromHalfSpan, int toHalfSpan) {
        touch(MotionEvent.ACTION_DOWN, cx - fromHalfSpan, cy);
        // ACTION_POINTER_DOWN with pointer index 1 in the index bits puts the second finger down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - fromHalfSpan, cy, cx + fromHalfSpan, cy);
        int step = fromHalfSpan < toHalfSpan ? 10 : -10;
        // The half span moves in steps of 10 and stops after the step that reaches toHalfSpan, so
        // 200 to 90 sends 190, 180, ..., 90; the difference between the two spans must be a
        // multiple of 10, or the loop never reaches its end.
        for (int d = fromHalfSpan + step; d != toHalfSpan + step; d += step) {
            touch(MotionEvent.ACTION_MOVE, cx - d, cy, cx + d, cy);
        }
    }

    private void release(int halfSpan) {
        // Pointer index 1 lifts first, then the primary pointer, and 500 ms lets the view settle.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - halfSpan, cy, cx + halfSpan, cy);
        touch(MotionEvent.ACTION_UP, cx - halfSpan, cy);
        run(500);
    }

    @Test
    public void pinchZoomsAboutTheFocusAndZoomingOutTooFarComesBack() {
        float whole = base.getDezoomFactor();
        pinch(200, 90);
        // Closing the fingers from 400 to 180 px apart raises the dezoom factor past 1.5 times the
        // whole-image value.
        assertTrue(base.getDezoomFactor() > 1.5f * whole);
        release(90);
        // After release, a zoom out past the whole image comes back to the whole-image factor.
        assertEquals(whole, base.getDezoomFactor(), 1e-3);

        PointF focus = base.getBaseCoordinates(new PointF(cx, cy));
        pinch(50, 200);
        assertTrue(base.getDezoomFactor() < whole / 2);
        PointF stillThere = base.getBaseCoordinates(new PointF(cx, cy));
        // Spreading the fingers from 100 to 400 px apart about the centre keeps the image point
        // under the centre in place, within half a pixel.
        assertEquals(focus.x, stillThere.x, 0.5);
        assertEquals(focus.y, stillThere.y, 0.5);
    }
}
