/*
 * Static bitmap helpers for averaging pixel colour or alpha, rotating, scaling, blending two
 * bitmaps, and reading image sizes from files or assets. The averaging methods copy the chosen
 * pixels into an int array with getPixels and pass it to a private summing routine. The size
 * helpers decode only the image header, so no pixel memory is allocated.
 */
package com.cysavan.deepzoom.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.FloatMath;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
	/**
	 * Sums each channel over all pixels, divides by the count, and then truncates each mean to a
	 * multiple of 16. The int sums can hold about 8 million fully saturated pixels before
	 * overflowing.
	 */
	private static int computeAverageColor(int[] pixels) {
		int averageRed = 0, averageGreen = 0, averageBlue = 0;
		int size = pixels.length;

		int currColor;
		for (int x = 0; x < size; x++) {
			currColor = pixels[x];
			averageBlue += Color.blue(currColor);
			averageRed += Color.red(currColor);
			averageGreen += Color.green(currColor);
		}
		// An empty array makes these divisions throw ArithmeticException. As an example, a mean
		// red of 183 becomes 183/16*16 = 176 in the returned colour.
		averageBlue /= size;
		averageRed /= size;
		averageGreen /= size;
		// round each channel down to a multiple of 16
		return Color.rgb((averageRed / 16) * 16, (averageGreen / 16) * 16,
				(averageBlue / 16) * 16);
	}
	
	private static int computeAverageAlpha(int[] pixels) {
		int averageAlpha = 0;
		int size = pixels.length;

		int currColor;
		for (int x = 0; x < size; x++) {
			currColor = pixels[x];
			averageAlpha += Color.alpha(currColor);
		}

		// Integer division truncates, so alphas of 255 and 0 average to 127.
		return (averageAlpha / size);
	}
	
	public static int computeAverageColorOnBitmap(Bitmap bm) {
		int[] bmPixels = new int[bm.getHeight() * bm.getWidth()];
		// The stride equals the bitmap width, so rows are packed back to back and the array must
		// hold exactly width*height ints.
		bm.getPixels(bmPixels, 0, bm.getWidth(), 0, 0, bm.getWidth(),
				bm.getHeight());

		return computeAverageColor(bmPixels);
	}

	public static int computeAverageColorOnSquare(Bitmap bm, int x, int y,
			int width, int height) {
		int[] pixels = new int[width * height];
		// The rectangle (x, y, width, height) must lie inside the bitmap, and the stride is the
		// rectangle width, so the copy fills the array exactly.
		bm.getPixels(pixels, 0, width, x, y, width, height);
		return computeAverageColor(pixels);
	}
	
	public static int computeAverageAlphaOnSquare(Bitmap bm, int x, int y,
			int width, int height) {
		int[] pixels = new int[width * height];
		bm.getPixels(pixels, 0, width, x, y, width, height);
		return computeAverageAlpha(pixels);
	}
	
	public static Bitmap rotateBitmap(Bitmap src, int angle) {
		// Creating Matrix
		Matrix matrix = new Matrix();
		// Setting Post rotate to the given angle
		matrix.postRotate(angle);
		// Rotating Bitmap
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
				matrix, true);
	}
	
	public static Bitmap scaleBitmap(Bitmap src, int scaledWidth, int scaledHeight) {
		// Integer division on positive sizes gives a result below 1 only when width < height. A
		// 300x600 bitmap is therefore portrait (true), while an 800x400 target gives 2 (false).
		Boolean srcRatio = src.getWidth() / src.getHeight() < 1;
		Boolean destRatio = scaledWidth / scaledHeight < 1;
		Bitmap work = src;
		// When the source and target orientations differ, the bitmap is turned 90 degrees before
		// stretching, so a portrait image fills a landscape target without squashing. A zero
		// height makes the ratio tests above throw ArithmeticException.
		if (srcRatio != destRatio){
			work = rotateBitmap(src, 90);
		}
		return Bitmap.createScaledBitmap(work, scaledWidth, scaledHeight, true);
	}
	
	public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2, float percent1) {
	    Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
	    // With percent1 = 0.3, alpha1 = floor(76.5) = 76 and alpha2 = 179. The two weights always
	    // add up to 255.
	    int alpha1 = (int) FloatMath.floor(255 * percent1);
	    int alpha2 = 255 - alpha1; 
	    Canvas canvas = new Canvas(bmOverlay);
	    Paint paint = new Paint();
	    paint.setAlpha(alpha1);
	    canvas.drawBitmap(bmp1, new Matrix(), paint);
	    paint.setAlpha(alpha2);
	    // The result has bmp1's size and config, so any part of bmp2 beyond bmp1's bounds is
	    // clipped.
	    canvas.drawBitmap(bmp2, 0, 0, paint);
	    return bmOverlay;
	}
	
	public static Bitmap getScaledBitmapFromFile(String filePath, int scale) {
	      // resample the file
	      BitmapFactory.Options resample = new BitmapFactory.Options();
	      // A scale of 4 decodes roughly a quarter of each dimension, which cuts memory about
	      // sixteenfold.
	      resample.inSampleSize=scale;

	      // load the bitmap
	      return BitmapFactory.decodeFile(filePath, resample);
	   }
	
	public static Point getBitmapSizeWithoutAllocating(String path){
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With this flag set, decodeFile returns no bitmap and only fills outWidth and outHeight.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return new Point(opts.outWidth, opts.outHeight);
	}
	
	public static Point getBitmapSizeWithoutAllocating(Context ctx, String assetName){
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream is = null;
		try {
			is = ctx.getAssets().open(assetName);
		} catch (IOException e) {
			Log.d("BitmapUtils", e.getMessage()) ;
		}
		// The stream is closed after decoding whether or not it could be opened, and close errors
		// are only logged.
		BitmapFactory.decodeStream(is, null, opts);
		try {
			if (is != null) is.close();
		} catch (IOException e) {
			Log.d("BitmapUtils", "exception", e);
		}
		return new Point(opts.outWidth, opts.outHeight);
	}
}
