/*
 * Tiled image level whose tiles sit in an assets folder given by name. The folder listing is
 * matched against the tile naming pattern to size the grid, and the tiles are built as TileOnAsset
 * objects. The context and name are stored before initTiles because tile construction reads them
 * back.
 */
package com.cysavan.deepzoom.model;

import android.content.Context;
import android.graphics.Point;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TiledImageOnAsset extends TiledImage {
	private String name;
	private Context ctx;

	public Context getCtx() {
		return ctx;
	}

	public String getName() {
		return name;
	}

	public TiledImageOnAsset(Context ctx, String name, int dz) {
		this.ctx = ctx;
		this.name = name;
		this.dz=dz;
		initTiles();
	}

	@Override
	protected Point getRowAndColMax() {
		int colMax = 0, rowMax = 0;
		String[] list = null;
		try {
			// An IOException leaves the list null.
			list = ctx.getAssets().list(name);
		} catch (IOException e) {
		}

		// The pattern matches names such as "3_7-jpg.tile", capturing column 3 and row 7. Files
		// with other names are ignored.
		Pattern tilePattern = Pattern.compile("(\\d+)" + Tile.CR_SEPARATOR
				+ "(\\d+)" + Tile.SUFFIX);

		for (String file : list) {
			Matcher tileM = tilePattern.matcher(file);
			if (tileM.matches()) {
				int col = Integer.parseInt(tileM.group(1));
				int row = Integer.parseInt(tileM.group(2));

				if (col > colMax)
					colMax = col;
				if (row > rowMax)
					rowMax = row;
			}
		}
		// The returned point holds the row maximum in x and the column maximum in y, matching how
		// initTiles reads it. If no files match, both are 0, giving a single tile.
		return new Point(rowMax, colMax);
	}

	@Override
	protected Tile newTile(int column, int row, int width, int height) {
		return new TileOnAsset(this, column, row, width, height);
	}

	@Override
	protected Tile newTile(int column, int row) {
		return new TileOnAsset(this, column, row) ;
	}

	@Override
	protected Tile newTile() {
		return new TileOnAsset(this);
	}
}
