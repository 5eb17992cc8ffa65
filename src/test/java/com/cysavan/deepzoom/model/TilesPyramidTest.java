/*
 * Builds a small pyramid of JPEG tiles in a temporary folder and checks how TilesPyramidOnSD and
 * TilesPyramidOnAsset read it: numeric folders are levels, col_row-jpg.tile files are tiles, and
 * decoys are skipped. It also checks the base size taken from level 1, which tiles fall in a
 * screen rectangle at each level's scale, where a tile is drawn for a given screen and dezoom, and
 * that a folder with no level throws NoSuchElementException. writeJpeg is shared with
 * BitmapUtilsTest.
 */
package com.cysavan.deepzoom.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TilesPyramidTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static void writeJpeg(File file, int width, int height) throws Exception {
        // Creates the parent folders first, so a level folder exists before its first tile is
        // written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Level 1: 3x2 tiles, the last column 100 wide and the last row 50 high; level 2: one tile. */
    private File pyramidOnSd() throws Exception {
        File root = tmp.newFolder("pyramid");
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 2; row++) {
                // Columns 256, 256 and 100 wide make 612, and rows 256 and 50 high make 306.
                writeJpeg(new File(root, "1/" + col + "_" + row + "-jpg.tile"), col == 2 ? 100 : 256, row == 1 ? 50 : 256);
            }
        }
        writeJpeg(new File(root, "2/0_0-jpg.tile"), 206, 153);
        // none of these is a level or a tile
        writeJpeg(new File(root, "1/7_7.jpg"), 8, 8);
        writeJpeg(new File(root, "1/9_9-jpg.tile/0_0-jpg.tile"), 8, 8);
        writeJpeg(new File(root, "1a/0_0-jpg.tile"), 8, 8);
        writeJpeg(new File(root, "3"), 8, 8);
        return root;
    }

    private static Set<String> names(Set<Tile> tiles) {
        Set<String> names = new HashSet<>();
        for (Tile tile : tiles) names.add(tile.getColumn() + "_" + tile.getRow());
        return names;
    }

    @Test
    public void sdPyramidReadsNumericFoldersAndTileNamesOnly() throws Exception {
        TilesPyramid pyramid = new TilesPyramidOnSD(pyramidOnSd());
        assertEquals(Set.of(1, 2), pyramid.getAvailableLevelIds());
        // The base rect comes from level 1's grid: 612x306.
        assertEquals(new Rect(0, 0, 612, 306), pyramid.getBaseRect());
        TiledImage level1 = pyramid.get(1);
        assertEquals(6, level1.getTiles().size());
        assertEquals(2, pyramid.get(2).getDz());
        assertEquals(new Rect(0, 0, 206, 153), pyramid.get(2).getRect());
        // the grid holds the last column's and row's sizes
        Tile corner = null, lastCol = null;
        for (Tile tile : level1.getTiles()) {
            if (tile.getColumn() == 2 && tile.getRow() == 1) corner = tile;
            if (tile.getColumn() == 2 && tile.getRow() == 0) lastCol = tile;
        }
        assertEquals(100, corner.getWidth());
        assertEquals(50, corner.getHeight());
        assertEquals(100, lastCol.getWidth());
        assertEquals(256, lastCol.getHeight());
    }

    @Test
    public void tilesInScreenKeepToTheGridAtTheLevelsScale() throws Exception {
        TilesPyramid pyramid = new TilesPyramidOnSD(pyramidOnSd());
        assertEquals(Set.of("1_0", "2_0", "1_1", "2_1"), names(pyramid.get(1).getTilesInScreen(new RectF(300, 0, 700, 100))));
        // A rectangle around the whole image gets all 6 tiles, and one right of x = 612 gets none.
        assertEquals(6, pyramid.get(1).getTilesInScreen(new RectF(-1000, -1000, 5000, 5000)).size());
        assertEquals(0, pyramid.get(1).getTilesInScreen(new RectF(2000, 0, 3000, 100)).size());
        // level 2 halves the screen: 300..700 is 150..350 there, within its single tile
        assertEquals(Set.of("0_0"), names(pyramid.get(2).getTilesInScreen(new RectF(300, 0, 700, 100))));
    }

    @Test
    public void tileLandsWhereTheScreenAndDezoomPutIt() throws Exception {
        TilesPyramid pyramid = new TilesPyramidOnSD(pyramidOnSd());
        for (Tile tile : pyramid.get(1).getTiles()) {
            if (tile.getColumn() == 1 && tile.getRow() == 1) {
                // tile 256..512 x 256..306; screen from (200, 100) at dezoom 2: ((256-200)/2, (256-100)/2)
                tile.updateDrawingRect(new RectF(200, 100, 1000, 700), 2f);
                // The tile is 256 x 50 in the image and 128 x 25 at dezoom 2, so the rect runs
                // from (28, 78) to (28 + 128, 78 + 25) = (156, 103).
                assertEquals(new Rect(28, 78, 156, 103), tile.getDrawingRect());
            }
        }
        Tile level2 = pyramid.get(2).getTiles().iterator().next();
        // on level 2, screen (200, 100) is (100, 50), and one pixel there is 2 on screen at dezoom 1
        level2.updateDrawingRect(new RectF(200, 100, 1000, 700), 1f);
        // Screen (200, 100) is (100, 50) on level 2, so the tile's origin lands at (-100 * 2, -50
        // * 2) and its 206x153 pixels span 412x306, ending at (212, 206).
        assertEquals(new Rect(-200, -100, 212, 206), level2.getDrawingRect());
    }

    @Test
    public void assetPyramidReadsItsLevelsAndAFolderWithoutLevelThrows() throws Exception {
        TilesPyramid pyramid = new TilesPyramidOnAsset(RuntimeEnvironment.getApplication(), "gateau");
        // The gateau asset pyramid has levels 1, 2 and 4, and its base is 800x600; level 2 halves
        // it to 400x300 in 4 tiles.
        assertEquals(Set.of(1, 2, 4), pyramid.getAvailableLevelIds());
        assertEquals(new Rect(0, 0, 800, 600), pyramid.getBaseRect());
        assertEquals(new Rect(0, 0, 400, 300), pyramid.get(2).getRect());
        assertEquals(4, pyramid.get(2).getTiles().size());

        // A missing asset folder and an empty folder on storage both throw when the pyramid is
        // built.
        assertThrows(NoSuchElementException.class, () -> new TilesPyramidOnAsset(RuntimeEnvironment.getApplication(), "none"));
        assertThrows(NoSuchElementException.class, () -> new TilesPyramidOnSD(tmp.newFolder("empty")));
    }
}
