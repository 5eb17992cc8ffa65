package com.cysavan.deepzoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.cysavan.portugal2012.AppStart.run;

import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.cysavan.deepzoom.UI.TiledImageView;
import com.cysavan.deepzoom.model.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class SlideShowActivityTest {

    /** Runs the main looper for ms, then lets the loader read the tiles that the view now wants. */
    static Set<Integer> levelsShownAfter(TiledImageView view, long ms) throws InterruptedException {
        run(ms);
        Thread.sleep(300);
        Map<Tile, ?> tiles = ReflectionHelpers.getField(view, "tileViews");
        Set<Integer> levels = new TreeSet<>();
        synchronized (tiles) {
            for (Tile tile : tiles.keySet()) levels.add(tile.getDz());
        }
        return levels;
    }

    @Test
    public void loopsZoomingInAndBackOutFullScreenAndClickCloses() throws Exception {
        SlideShowActivity activity = Robolectric.buildActivity(SlideShowActivity.class).setup().get();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        TiledImageView view = (TiledImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(Set.of(2, 4), levelsShownAfter(view, 0));
        // zoomed in on level 1 after 6 s, back on level 2 once it waited 5 s and zoomed out 6 s
        assertEquals(Set.of(1, 4), levelsShownAfter(view, 6300));
        assertEquals(Set.of(1, 4), levelsShownAfter(view, 5000));
        assertEquals(Set.of(2, 4), levelsShownAfter(view, 6500));

        view.performClick();
        assertTrue(activity.isFinishing());
    }
}
