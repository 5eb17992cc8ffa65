/*
 * Launches the slideshow activity and checks its window flags, which pyramid levels its tiled
 * image view holds as looper time passes, that a click finishes it, and that after destroy its
 * loop no longer changes the dezoom factor. assertLevelsShownAfter polls the view's tile map in
 * real time, because the tiles reach it from a loader rather than from the looper.
 */
package com.cysavan.deepzoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.cysavan.portugal2012.AppStart.run;

import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.cysavan.deepzoom.UI.TiledImageBaseController;
import com.cysavan.deepzoom.UI.TiledImageView;
import com.cysavan.deepzoom.model.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class SlideShowActivityTest {

    /** Runs the main looper for ms, then waits for the loader to hold the tiles of these levels. */
    static void assertLevelsShownAfter(TiledImageView view, long ms, Integer... expected) throws InterruptedException {
        // Main looper time comes first, then the loop below waits in real time for the loader to
        // catch up.
        run(ms);
        Map<Tile, ?> tiles = ReflectionHelpers.getField(view, "tileViews");
        Set<Integer> levels = new TreeSet<>();
        // Up to 100 polls 20 ms apart, about 2 s, stopping early once the levels equal the
        // expected set; levels is cleared on each poll so it shows only the current map.
        for (int i = 0; i < 100 && !levels.equals(Set.of(expected)); i++) {
            Thread.sleep(20);
            levels.clear();
            // The keys are read under the map's own monitor.
            synchronized (tiles) {
                for (Tile tile : tiles.keySet()) levels.add(tile.getDz());
            }
        }
        // On timeout the last levels read are compared, so the failure shows what the view held.
        assertEquals(Set.of(expected), levels);
    }

    @Test
    public void loopsZoomingInAndBackOutFullScreenAndClickCloses() throws Exception {
        ActivityController<SlideShowActivity> launched = Robolectric.buildActivity(SlideShowActivity.class).setup();
        SlideShowActivity activity = launched.get();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        TiledImageView view = (TiledImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        // Right after launch the view holds levels 2 and 4.
        assertLevelsShownAfter(view, 0, 2, 4);
        // zoomed in on level 1 after 6 s, back on level 2 once it waited 5 s and zoomed out 6 s
        assertLevelsShownAfter(view, 6300, 1, 4);
        // The times add up: 6300 ms, then 11300 ms still on levels 1 and 4, then 17800 ms back on
        // levels 2 and 4.
        assertLevelsShownAfter(view, 5000, 1, 4);
        assertLevelsShownAfter(view, 6500, 2, 4);

        view.performClick();
        assertTrue(activity.isFinishing());
        // once destroyed, the activity's loop moves the image no more
        launched.pause().stop().destroy();
        // The slideshow controller is in the private field wpCtr and is read after destroy to
        // check that nothing still moves the image.
        TiledImageBaseController base = ((SlideShowController) ReflectionHelpers.getField(activity, "wpCtr")).getBaseController();
        float dezoom = base.getDezoomFactor();
        run(20000);
        // The delta is 0: after 20 s of looper time the factor must be exactly unchanged.
        assertEquals(dezoom, base.getDezoomFactor(), 0);
    }
}
