/*
 * Describes one rectangular tile of a tiled image level: its column and row, its pixel rectangle
 * within that level, and a reusable rectangle showing where it falls on screen. Subclasses supply
 * the bitmap and read its size without decoding pixels. The owning TiledImage supplies the
 * standard tile size and the dz factor used for coordinate conversion.
 */
package com.cysavan.deepzoom.model;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.cysavan.deepzoom.Util.HBRectF;

public abstract class Tile {
	public static final String CR_SEPARATOR = "_";
	public static final String SUFFIX = "-jpg.tile";
	private TiledImage tImg;
	private int column, row;
	private Rect inImageRect;
	private Rect drawingRect = new Rect();

	protected Tile(TiledImage ti) {
		this.tImg = ti;
	}

	public Tile(TiledImage ti, int column, int row, int width, int height) {
		this(ti);
		this.column = column;
		this.row = row;
		// The position always uses the standard tile size, so narrower last-column or last-row
		// tiles still start on the regular grid. While the first tile is being built, the standard
		// size is still 0, so its rectangle starts at (0,0,0,0).
		int xPos = column * ti.getStdTileWidth();
		int yPos = row * ti.getStdTileHeight();
		inImageRect = new Rect(xPos, yPos, xPos + width, yPos + height);
	}

	public Tile(TiledImage ti,  int column, int row) {
		this(ti, column, row, ti.getStdTileWidth(), ti.getStdTileHeight());
	}

	public abstract Bitmap getBitmap();

	public abstract Point getSizeWithoutAllocating();

	public void computeBitmapSize() {
		Point size = getSizeWithoutAllocating();
		Log.d("Tile On Asset", size.x + "," + size.y);
		// Only the right and bottom edges are replaced by the size stored on disk. The left and
		// top edges keep their grid position.
		inImageRect.right = inImageRect.left + size.x;
		inImageRect.bottom = inImageRect.top + size.y;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	public int getWidth() {
		return inImageRect.width();
	}

	public int getHeight() {
		return inImageRect.height();
	}

	public Rect getDrawingRect() {
		return drawingRect;
	}

	public int getDz() {
		return tImg.getDz();
	}

	public void updateDrawingRect(RectF screen, float dezoom) {
		//bring the screen rect down to this tile's zoom level
		HBRectF sil = new HBRectF(screen);
		// Screen coordinates are divided by dz to reach this level's pixels. With dz = 4 and a
		// screen left/top of (800,400), the result is (200,100).
		sil.homothetyse(1.0F / tImg.getDz());
		
		//project the tile into the view coordinates, relative to the screen
		HBRectF phSc =  new HBRectF(inImageRect);
		phSc.translate(-sil.left, -sil.top);
		// Continuing the example with tile (256,0,512,256) and dezoom 2, translating gives
		// (56,-100,312,156) and scaling by 4/2 gives (112,-200,624,312).
		phSc.homothetyse(tImg.getDz() / dezoom);
		// Rounding outward to whole pixels avoids gaps between neighbouring tiles. The same
		// drawingRect object is overwritten on every call.
		phSc.roundOut(drawingRect);
	}
	
	@Override
	public String toString() {
		return "Tile- dz: " + getDz() + ", col: " + column + ", row: " + row;
	}
}
