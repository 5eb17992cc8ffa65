/*
 * Copies the gateau pyramid to external storage, opens the deep zoom activity, and checks that the
 * centre of its tiled image view is drawn in a colour other than the background, and that its two
 * buttons first halve the dezoom factor and then restore it.
 */
package com.cysavan.deepzoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.cysavan.deepzoom.UI.DeepZoomView;
import com.cysavan.deepzoom.UI.TiledImageBaseController;
import com.cysavan.deepzoom.UI.TiledImageController;
import com.cysavan.deepzoom.UI.TiledImageView;
import com.cysavan.portugal2012.AppStart;
import com.cysavan.portugal2012.R;
import com.cysavan.portugal2012.WallPaperServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeepZoomActivityTest {

    @Test
    public void showsThePyramidOnExternalStorageAndItsButtonsZoom() throws Exception {
        AppStart.putPyramidOnExternalStorage("gateau");
        DeepZoomActivity activity = Robolectric.buildActivity(DeepZoomActivity.class).setup().get();
        // The DeepZoomView is found under the id R.color.dark_grey, and its first child is the
        // tiled image view.
        DeepZoomView zoomView = activity.findViewById(R.color.dark_grey);
        TiledImageView view = (TiledImageView) zoomView.getChildAt(0);
        // Renders one frame the size of the view through WallPaperServiceTest.frame and compares
        // the centre pixel with that test's BACKGROUND colour.
        assertNotEquals(WallPaperServiceTest.BACKGROUND, WallPaperServiceTest.frame(view,
                view.getWidth(), view.getHeight()).getPixel(view.getWidth() / 2, view.getHeight() / 2));

        // The controller sits in the private field tiCtr; its base controller holds the dezoom
        // factor that the buttons change.
        TiledImageBaseController base = ((TiledImageController)
                ReflectionHelpers.getField(zoomView, "tiCtr")).getBaseController();
        float whole = base.getDezoomFactor();
        activity.findViewById(R.color.stronger_grey).performClick();
        // Each click starts an animation on the main looper, and 1000 ms is enough for it to end
        // before the factor is read.
        AppStart.run(1000);
        assertEquals(whole / 2, base.getDezoomFactor(), 1e-3);
        activity.findViewById(R.color.zoom_out).performClick();
        AppStart.run(1000);
        assertEquals(whole, base.getDezoomFactor(), 1e-3);
    }
}
