/*
 * Plain JUnit tests of two listener registries. Subscribing the same listener twice returns false,
 * and notifyListeners returns how many listeners answered true. A layout listener that subscribes
 * after a layout gets the last rect at once; an image listener that subscribes gets no call.
 */
package com.cysavan.deepzoom.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.cysavan.portugal2012.OnImageChange;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CallBackManagerTest {

    @Test
    public void aNewLayoutListenerGetsTheLastLayoutAndOnlyTrueAnswersCount() {
        OnLayoutChange layouts = new OnLayoutChange();
        List<Rect> seen = new ArrayList<>();
        OnLayoutChange.OnLayoutChangeListener counted = r -> seen.add(r);
        OnLayoutChange.OnLayoutChangeListener ignored = r -> false;
        assertTrue(layouts.subscribe(counted));
        assertTrue(layouts.subscribe(ignored));
        // The second subscribe of the same listener returns false.
        assertFalse(layouts.subscribe(counted));
        Rect rect = new Rect(0, 0, 10, 20);
        // counted answers true, since List.add returns true, and ignored answers false, so the
        // count is 1.
        assertEquals(1, layouts.notifyListeners(rect));

        List<Rect> late = new ArrayList<>();
        layouts.subscribe(r -> late.add(r));
        // late gets the last rect at once when it subscribes, while seen still holds only the
        // first call.
        assertEquals(List.of(rect), late);
        assertEquals(List.of(rect), seen);
        assertTrue(layouts.unsubscribe(counted));
        // With counted gone, late's true answer is the one counted.
        assertEquals(1, layouts.notifyListeners(rect));
    }

    @Test
    public void aNewImageListenerGetsNoEventAndOnlyTrueAnswersCount() {
        OnImageChange images = new OnImageChange();
        int[] calls = new int[1];
        // counts each call and always answers true.
        OnImageChange.OnImageChangeListener counted = () -> ++calls[0] > 0;
        assertTrue(images.subscribe(counted));
        assertEquals(0, calls[0]);
        assertFalse(images.subscribe(counted));
        assertTrue(images.subscribe(() -> false));
        // null is passed as the event, and only counted answers true.
        assertEquals(1, images.notifyListeners(null));
        assertEquals(1, calls[0]);
    }
}
