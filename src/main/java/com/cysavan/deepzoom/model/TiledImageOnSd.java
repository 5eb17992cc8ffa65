/*
 * Tiled image level stored in a directory whose name is the integer dz, such as ".../4". The
 * directory's tile files are scanned to size the grid, and the tiles are built as TileOnSD
 * objects.
 */
package com.cysavan.deepzoom.model;

import android.graphics.Point;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TiledImageOnSd extends TiledImage {
	private File path;

	public TiledImageOnSd(File levelDir) {
		// A directory name that is not an integer throws NumberFormatException. dz and the path
		// must be set before initTiles runs.
		dz = Integer.parseInt(levelDir.getName());
		this.path = levelDir;
		initTiles();
	}

	public File getDir() {
		return path;
	}

	@Override
	protected Point getRowAndColMax() {
		int colMax = 0, rowMax = 0;
		
		// Find the highest column and row indexes among the tile files
		Pattern tilePattern = Pattern.compile("(\\d+)" + Tile.CR_SEPARATOR
				+ "(\\d+)" + Tile.SUFFIX);

		// Subdirectories are skipped, and only names like "12_5-jpg.tile" add to the counts, here
		// column 12 and row 5.
		for (File f : path.listFiles()) {
			if (f.isFile()) {
				Matcher tileM = tilePattern.matcher(f.getName());
				if (tileM.matches()) {
					int col = Integer.parseInt(tileM.group(1));
					int row = Integer.parseInt(tileM.group(2));

					if (col > colMax)
						colMax = col;
					if (row > rowMax)
						rowMax = row;
				}
			}
		}
		// The row maximum goes in x and the column maximum in y, matching how initTiles reads it.
		return new Point(rowMax, colMax);
	}

	@Override
	protected Tile newTile(int column, int row, int width, int height) {
		return new TileOnSD(this, column, row, width, height);
	}

	@Override
	protected Tile newTile(int column, int row) {
		return new TileOnSD(this, column, row);
	}

	@Override
	protected Tile newTile() {
		return new TileOnSD(this);
	}
}
