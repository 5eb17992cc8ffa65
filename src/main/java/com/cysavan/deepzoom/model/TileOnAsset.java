/*
 * Tile whose image is an asset file named "<level name>/<col>_<row>-jpg.tile". It is read through
 * the context's AssetManager, both for full decoding and for header-only size queries.
 */
package com.cysavan.deepzoom.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import com.cysavan.deepzoom.Util.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;

public class TileOnAsset extends Tile{
	private String name;
	private Context ctx;
	
	public TileOnAsset(TiledImageOnAsset ti, int column, int row, int width, int height) {
		super(ti, column, row, width, height);
		ctx = ti.getCtx();
		// For column 3 and row 7 of asset level "L", the path is "L/3_7-jpg.tile". The protected
		// constructor leaves the name unset.
		name = ti.getName() + "/" + getTileFileName(column, row);				
	}

	public TileOnAsset(TiledImageOnAsset ti, int column, int row) {
		super(ti, column, row);
		ctx = ti.getCtx();
		name = ti.getName() + "/" + getTileFileName(column, row);				
	}
	
	protected TileOnAsset(TiledImageOnAsset ti) {
		super(ti);
		ctx = ti.getCtx();
	}

	@Override
	public Bitmap getBitmap() {
		InputStream is = null;
		try{
	    	is = ctx.getAssets().open(name);
		}catch(IOException e){
	    	Log.e("Image ", "exception", e);
	    }
	    // The stream is opened fresh for every call, so each call decodes and allocates a new
	    // bitmap.
	    Bitmap bmp = BitmapFactory.decodeStream(is);
		try{
			// The stream is closed even when decoding returns nothing. Close errors are only
			// logged.
			if (is != null) is.close();
		}catch(IOException e){
	    	Log.e("Image ", "exception", e);
	    }
	    return bmp;
	}

	private String getTileFileName(int col, int row) {
		// The name must match the pattern that TiledImageOnAsset uses to count tiles, or the tile
		// will not be found.
		return col + CR_SEPARATOR + row + SUFFIX;
	}

	@Override
	public Point getSizeWithoutAllocating() {
		return BitmapUtils.getBitmapSizeWithoutAllocating(ctx, name);
	}
}
