/*
 * Builds and indexes the tile grid of one zoom level. initTiles counts the columns and rows from
 * the tile files, reads the first and last tiles to learn the standard and edge sizes, derives the
 * full image size, and fills tilesTable[column][row] through the subclasses' newTile factories.
 * getTilesInScreen maps a screen rectangle to the tiles it overlaps. Subclasses must set dz and
 * their source before calling initTiles.
 */
package com.cysavan.deepzoom.model;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.cysavan.deepzoom.Util.HBRectF;

import java.util.HashSet;
import java.util.Set;

public abstract class TiledImage {
	protected int picWidth = 0;
	protected int picHeight = 0;
	protected int stdTileWidth = 0;
	protected int stdTileHeight = 0;
	protected int lastColWidth = 0;
	protected int lastRowHeight = 0;
	protected int dz;
	protected int nbColumns;
	protected int nbRows;
	protected Tile[][] tilesTable;

	protected void initTiles() {		
		Point p = getRowAndColMax();
		// getRowAndColMax packs the row maximum in x and the column maximum in y, so the two are
		// read crosswise here.
		int colMax = p.y;
		int rowMax = p.x;
		Log.d("tag", colMax + "," + rowMax);
		
		nbColumns = colMax + 1;
		nbRows = rowMax + 1; 
		
		//get the first tile to compute the std tile width
		Tile firstTile = newTile(0, 0);
		// The first tile's real size becomes the standard tile size. This must happen before any
		// other tile is built, because the Tile constructor positions tiles from it.
		firstTile.computeBitmapSize();
		stdTileWidth = firstTile.getWidth();
		stdTileHeight = firstTile.getHeight();

		//get the last tile to compute the last tile dimension
		Tile lastTile = newTile(nbColumns - 1, nbRows - 1);
		lastTile.computeBitmapSize();
		lastColWidth = lastTile.getWidth();
		lastRowHeight = lastTile.getHeight();

		// With 3 columns of standard width 256 and a last column of 100, picWidth = 256*2 + 100 =
		// 612.
		picWidth = stdTileWidth * (nbColumns-1) + lastColWidth;
		picHeight= stdTileHeight * (nbRows-1) + lastRowHeight;
		

		// The table is indexed column first, then row. The first tile is not reused, and cell
		// [0][0] gets a new tile below.
		tilesTable = new Tile[nbColumns][nbRows];

		int i,j;
		for (i = 0; i < nbColumns -1; i++) {
			for (j = 0; j < nbRows -1; j++) {
				tilesTable[i][j] = newTile(i, j);					
			}
		}
		
		// The last column uses the measured edge width, and the last row below uses the edge
		// height. The last tile, already measured, fills the corner cell.
		for (j = 0; j < nbRows - 1; j++) {
			tilesTable[nbColumns-1][j] = newTile(nbColumns-1, j, lastColWidth, stdTileHeight);					
		}
		
		for (i = 0; i < nbColumns -1; i++) {
			tilesTable[i][nbRows-1] = newTile(i, nbRows-1, stdTileWidth, lastRowHeight);					
		}

		tilesTable[nbColumns-1][nbRows-1] = lastTile;
	}

	public int getStdTileWidth() {
		return stdTileWidth;
	}

	public int getStdTileHeight() {
		return stdTileHeight;
	}

	public Rect getRect(){		
		return new Rect(0, 0, picWidth, picHeight);
	}

	public Set<Tile> getTilesInScreen(RectF screen) {

		//screen rect brought down to this image's zoom level
		HBRectF sil = new HBRectF(screen);
		sil.homothetyse(1.0F / dz);
		
		Set<Tile> screenTiles = new HashSet<Tile>();
		int colFirst, colLast, rowFirst, rowLast;
		// With dz = 2, a standard width of 256 and a screen span of 600..1400, the level span is
		// 300..700. That gives colFirst 1 and colLast ceil(2.73) = 3, clamped to the last column.
		// The loop bounds are inclusive.
		colFirst = (int) (sil.left / stdTileWidth);
		colLast = (int) Math.ceil(sil.right / stdTileWidth);
		colFirst = Math.max(colFirst, 0);
		colLast = Math.min(colLast, nbColumns - 1);

		rowFirst = (int) (sil.top / stdTileHeight);
		rowLast = (int) Math.ceil(sil.bottom / stdTileHeight);
		rowFirst = Math.max(rowFirst, 0);
		rowLast = Math.min(rowLast, nbRows - 1);

		for (int i = colFirst; i < colLast + 1; i++) {
			for (int j = rowFirst; j < rowLast + 1; j++) {
				screenTiles.add(tilesTable[i][j]);
			}
		}
		return screenTiles;
	}
	
	public int getDz() {
		return dz;
	}
	
	public Set<Tile> getTiles() {
		Set<Tile> tiles = new HashSet<Tile>();
		for (Tile[] row : tilesTable) {
			for (Tile tile : row) {
				tiles.add(tile);
			}
		}
		return tiles;
	}

	protected abstract Point getRowAndColMax();

	protected abstract Tile newTile(int column, int row, int width, int height);

	protected abstract Tile newTile(int column, int row);

	protected abstract Tile newTile();
}
