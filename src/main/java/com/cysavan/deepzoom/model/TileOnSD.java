/*
 * Tile stored as a file "<col>_<row>-jpg.tile" inside its level's directory. Its absolute path is
 * fixed at construction and used for both full decoding and header-only size reads.
 */
package com.cysavan.deepzoom.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.cysavan.deepzoom.Util.BitmapUtils;

import java.io.File;

public class TileOnSD extends Tile {
	private String path;
	
	public TileOnSD(TiledImageOnSd ti, int column, int row, int width, int height) {
		super(ti, column, row, width, height);
		// For column 2 and row 0, this resolves to "<dir>/2_0-jpg.tile". The protected constructor
		// leaves the path null.
		this.path = new File(ti.getDir(), getTileFileName(column, row)).getAbsolutePath();
	}

	public TileOnSD(TiledImageOnSd ti, int column, int row) {
		super(ti, column, row);
		this.path = new File(ti.getDir(), getTileFileName(column, row)).getAbsolutePath();
	}

	protected TileOnSD(TiledImageOnSd ti) {
		super(ti);
	}

	private String getPath() {
		return path;
	}

	@Override
	public Bitmap getBitmap() {	
		// Each call decodes the whole file into a new bitmap, so callers should cache the result
		// rather than call this repeatedly.
		return BitmapFactory.decodeFile(path);		
	}

	private String getTileFileName(int col, int row) {
		return col + CR_SEPARATOR + row + SUFFIX;
	}

	@Override
	public Point getSizeWithoutAllocating() {
		return BitmapUtils.getBitmapSizeWithoutAllocating(path);
	}
}
