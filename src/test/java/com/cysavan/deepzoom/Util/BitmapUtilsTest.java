/*
 * Checks BitmapUtils on small generated bitmaps: average colour with each channel rounded down to
 * a multiple of 16, average alpha, overlay of two bitmaps at an opacity, scaling that turns the
 * image when portrait meets landscape, and decoding a JPEG subsampled or reading only its size.
 * The JPEG file comes from TilesPyramidTest.writeJpeg.
 */
package com.cysavan.deepzoom.Util;

import static com.cysavan.deepzoom.model.TilesPyramidTest.writeJpeg;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Left half left, right half right. */
    private static Bitmap halves(int width, int height, int left, int right) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The whole bitmap is filled with left, then columns from width / 2 are set to right; for
        // width 4 those are columns 2 and 3.
        bmp.eraseColor(left);
        for (int x = width / 2; x < width; x++) {
            for (int y = 0; y < height; y++) bmp.setPixel(x, y, right);
        }
        return bmp;
    }

    private static void assertColor(int expected, int actual, int tolerance) {
        assertEquals(Color.alpha(expected), Color.alpha(actual), tolerance);
        assertEquals(Color.red(expected), Color.red(actual), tolerance);
        assertEquals(Color.green(expected), Color.green(actual), tolerance);
        assertEquals(Color.blue(expected), Color.blue(actual), tolerance);
    }

    @Test
    public void averagesRoundEachChannelDownToSixteenAndAlphaIsPlain() {
        Bitmap bmp = halves(4, 2, Color.argb(100, 200, 100, 50), Color.argb(200, 215, 110, 60));
        // (207, 105, 55) on average
        assertEquals(Color.rgb(192, 96, 48), BitmapUtils.computeAverageColorOnBitmap(bmp));
        // A 2x2 square from column 1 takes one column of each half, so its average matches the
        // whole; from column 2 it is all right half: 215, 110, 60 round down to 208, 96, 48.
        assertEquals(Color.rgb(192, 96, 48), BitmapUtils.computeAverageColorOnSquare(bmp, 1, 0, 2, 2));
        assertEquals(Color.rgb(208, 96, 48), BitmapUtils.computeAverageColorOnSquare(bmp, 2, 0, 2, 2));
        // The alpha average is plain: (100 + 200) / 2 = 150.
        assertEquals(150, BitmapUtils.computeAverageAlphaOnSquare(bmp, 1, 0, 2, 2));
    }

    @Test
    public void overlayGivesTheFirstItsShareOfOpacityAndTheSecondTheRest() {
        Bitmap red = halves(2, 2, Color.RED, Color.RED);
        Bitmap blue = halves(2, 2, Color.BLUE, Color.BLUE);
        // 0.3 gives alphas 76 and 179: blue at 179 over red at 76
        float a1 = 76 / 255f, a2 = 179 / 255f, a = a2 + a1 * (1 - a2);
        // a1 = 0.298 and a2 = 0.702 give a = 0.791, so about alpha 202, red 29 and blue 226, each
        // within 2.
        int expected = Color.argb(Math.round(255 * a), Math.round(255 * a1 * (1 - a2) / a), 0, Math.round(255 * a2 / a));
        assertColor(expected, BitmapUtils.overlay(red, blue, 0.3f).getPixel(1, 1), 2);
        // At opacity 1 red gets alpha 255 and blue 0, so the pixel is pure red.
        assertColor(Color.RED, BitmapUtils.overlay(red, blue, 1f).getPixel(1, 1), 0);
    }

    @Test
    public void scaleTurnsTheImageOnlyWhenPortraitMeetsLandscape() {
        Bitmap landscape = halves(40, 20, Color.RED, Color.BLUE);
        // Landscape to landscape keeps the orientation: red stays on the left and blue on the
        // right.
        Bitmap kept = BitmapUtils.scaleBitmap(landscape, 20, 10);
        assertEquals(Color.RED, kept.getPixel(2, 5));
        assertEquals(Color.BLUE, kept.getPixel(17, 5));
        // Landscape to portrait turns the image: red ends at the top and blue at the bottom.
        Bitmap turned = BitmapUtils.scaleBitmap(landscape, 10, 20);
        assertEquals(10, turned.getWidth());
        assertEquals(Color.RED, turned.getPixel(5, 2));
        assertEquals(Color.BLUE, turned.getPixel(5, 17));
    }

    @Test
    public void decodesScaledAndReadsSizesWithoutAllocating() throws Exception {
        File file = new File(tmp.getRoot(), "image.jpg");
        writeJpeg(file, 64, 32);
        // A sample factor of 4 decodes 64x32 as 16x8.
        Bitmap quarter = BitmapUtils.getScaledBitmapFromFile(file.getPath(), 4);
        assertEquals(16, quarter.getWidth());
        assertEquals(8, quarter.getHeight());
        assertEquals(new Point(64, 32), BitmapUtils.getBitmapSizeWithoutAllocating(file.getPath()));
        // The asset overload reads the gateau level 4 tile as 200x150.
        assertEquals(new Point(200, 150), BitmapUtils.getBitmapSizeWithoutAllocating(RuntimeEnvironment.getApplication(), "gateau/4/0_0-jpg.tile"));
    }
}
