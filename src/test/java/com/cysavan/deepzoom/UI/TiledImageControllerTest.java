/*
 * Tests the tiled image controller on the gateau asset pyramid without a screen. The view subclass
 * only records the tile set it receives, and layouts are fed straight to the base controller
 * through onLayoutChange. The tests cover the maximum dezoom, the levels chosen at a given dezoom
 * factor, bounding and coordinate conversion, animations run on the main looper, and the return to
 * bounds after a gesture.
 */
package com.cysavan.deepzoom.UI;

import static com.cysavan.portugal2012.AppStart.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.Rect;

import com.cysavan.deepzoom.model.Tile;
import com.cysavan.deepzoom.model.TilesPyramidOnAsset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.TreeSet;

/** The gateau pyramid: 800x600, levels 1, 2 and 4. */
@RunWith(RobolectricTestRunner.class)
public class TiledImageControllerTest {
    /**
     * The last tile set the controller passed to view.set; it is null until the first call.
     */
    private Set<Tile> shown;
    private final TiledImageView view = new TiledImageView(RuntimeEnvironment.getApplication()) {
        @Override
        public void set(Set<Tile> tiles) {
            shown = tiles;
        }
    };
    private final TiledImageController ctrl = new TiledImageController(view,
            new TilesPyramidOnAsset(RuntimeEnvironment.getApplication(), "gateau"));
    /**
     * The base controller holds the centre and dezoom factor; ctrl runs the animations through its
     * msgHdl.
     */
    private final TiledImageBaseController base = ctrl.getBaseController();

    private TiledImageBaseController laidOut(int width, int height) {
        base.onLayoutChange(new Rect(0, 0, width, height));
        return base;
    }

    private Set<Integer> levelsAt(float dezoom) {
        base.setDezoomFactor(dezoom);
        // A zero translate leads the controller to pass the tiles for the new factor to view.set,
        // and shown is read right after.
        base.translate(new PointF(0, 0));
        Set<Integer> levels = new TreeSet<>();
        int upper = 0;
        for (Tile tile : shown) {
            levels.add(tile.getDz());
            if (tile.getDz() == 4) upper++;
        }
        // Exactly one tile of level 4 each time, since that level is a single tile.
        assertEquals(1, upper);
        return levels;
    }

    private static void assertPoint(float x, float y, PointF p) {
        assertEquals(x, p.x, 1e-3);
        assertEquals(y, p.y, 1e-3);
    }

    @Test
    public void dezoomMaxFitsTheImagesWidthOrHeightToTheView() {
        // The larger of the two ratios wins: 200x600 gives 800/200 = 4 against 600/600 = 1, and
        // 1600x200 gives 0.5 against 600/200 = 3.
        assertEquals(4f, laidOut(200, 600).getDezoomMax(), 1e-6);
        assertEquals(3f, laidOut(1600, 200).getDezoomMax(), 1e-6);
        // the whole image is shown, centred
        assertEquals(3f, base.getDezoomFactor(), 1e-6);
        assertPoint(400, 300, base.getCenter());
    }

    @Test
    public void aLevelStaysUntilTheDezoomReachesOneAndAHalfTimesItAndTheLastIsAlwaysDrawn() {
        laidOut(400, 300);
        // At 400x300: 1.4 is below 1.5 times level 1, so level 1 stays while level 2 is added;
        // from 1.6 only level 2 remains, until 3 = 1.5 times 2 leaves level 4 alone.
        assertEquals(Set.of(1, 4), levelsAt(0.5f));
        assertEquals(Set.of(1, 2, 4), levelsAt(1.4f));
        assertEquals(Set.of(2, 4), levelsAt(1.6f));
        assertEquals(Set.of(2, 4), levelsAt(2.9f));
        assertEquals(Set.of(4), levelsAt(3f));
        assertEquals(Set.of(4), levelsAt(8f));
    }

    @Test
    public void boundsScaleAndCoordinatesFollowTheScreen() {
        laidOut(400, 300);
        // zoomed twice the screen is 400x300 in the 800x600 image: each axis is bounded alone
        assertPoint(200, 150, base.getClosestBoundedCenter(new PointF(100, 50), 2f));
        // Each coordinate is clamped on its own: 700 goes to 600 and 590 to 450, while (350, 250),
        // already inside, is kept.
        assertPoint(600, 450, base.getClosestBoundedCenter(new PointF(700, 590), 2f));
        assertPoint(350, 250, base.getClosestBoundedCenter(new PointF(350, 250), 2f));
        // a screen larger than the image is centred on it
        assertPoint(400, 300, base.getClosestBoundedCenter(new PointF(100, 50), 0.5f));

        // The scale factor is 1 both at the starting dezoom and at 1, and 3 at dezoom 6.
        assertEquals(1f, base.getScaleFactorToFitBounds(), 0);
        base.setDezoomFactor(6f);
        assertEquals(3f, base.getScaleFactorToFitBounds(), 1e-6);
        base.setDezoomFactor(1f);
        assertEquals(1f, base.getScaleFactorToFitBounds(), 0);

        base.setCenter(new PointF(400, 300));
        // At dezoom 1 a 400x300 screen centred on (400, 300) starts at image point (200, 150), so
        // screen point (10, 20) is (210, 170); vectors keep their size.
        assertPoint(200 + 10, 150 + 20, base.getBaseCoordinates(new PointF(10, 20)));
        assertPoint(30, -6, base.getVectorInBase(new PointF(30, -6)));
    }

    @Test
    public void animationsCompoundToTheWholeScaleAndEndOnTheTarget() {
        laidOut(400, 300);
        // After layout the dezoom is 2, and a zoom of 4 brings it to 2 / 4 = 0.5, ending centred
        // on (300, 200); the animatedZoom(0.5) below then gives 0.5 / 0.5 = 1.
        ctrl.animatedZoomOnB(4f, new PointF(300, 200), 512);
        run(1000);
        assertEquals(0.5f, base.getDezoomFactor(), 1e-4);
        assertPoint(300, 200, base.getCenter());

        ctrl.animatedZoom(0.5f);
        run(1000);
        assertEquals(1f, base.getDezoomFactor(), 1e-4);
        assertPoint(300, 200, base.getCenter());
    }

    @Test
    public void afterAGestureTheImageGoesBackInBoundsOnlyWhenOut() {
        laidOut(400, 300);
        // From dezoom 2, where screen (0, 0) is image (0, 0), zooming by 2 with that point fixed
        // gives dezoom 1, and the 400x300 screen then starts at (0, 0), so its centre is (200,
        // 150).
        ctrl.zoomWithFixedPoint(2f, new PointF(0, 0));
        assertPoint(200, 150, base.getCenter());
        ctrl.releaseCommands();
        run(200);
        // The image is still within bounds, so releasing queues no animation.
        assertFalse(ctrl.msgHdl.hasMessages(TiledImageController.MSG_ANIMATION));

        ctrl.translate(new PointF(-50, 0));
        ctrl.releaseCommands();
        run(200);
        // Moving the image 50 px out of bounds queues an animation within 200 ms, and 500 ms more
        // brings the centre back to (200, 150).
        assertTrue(ctrl.msgHdl.hasMessages(TiledImageController.MSG_ANIMATION));
        run(500);
        assertPoint(200, 150, base.getCenter());

        // while an animation runs, the bounds check waits for its end
        ctrl.animatedZoom(2f);
        ctrl.releaseCommands();
        assertFalse(ctrl.msgHdl.hasMessages(TiledImageController.MSG_RETURN_IN_BOUNDS));
    }
}
