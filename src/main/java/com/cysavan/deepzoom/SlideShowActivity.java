/*
 * Runs a full-screen slideshow of automatic zooms over the tiles packaged as the "gateau" asset
 * set, and a tap anywhere ends it. The image view is built in code, and the slideshow controller
 * is attached to it together with the tile pyramid. That controller waits for its ready callback
 * before starting the zoom and dezoom loop. onDestroy stops the loop before the activity goes
 * away.
 */
package com.cysavan.deepzoom;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import com.cysavan.deepzoom.UI.TiledImageView;
import com.cysavan.deepzoom.model.TilesPyramid;
import com.cysavan.deepzoom.model.TilesPyramidOnAsset;

import java.io.File;

public class SlideShowActivity extends Activity implements OnClickListener
{
	private TiledImageView tiView;
	private SlideShowController wpCtr;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The title must be removed before setContentView, because Android rejects window feature
		// requests made after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the display awake while the loop runs unattended.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.e("SlideShow", "init_0");
		tiView = new TiledImageView(this);
		Log.e("SlideShow", "init_TIV");
		tiView.setOnClickListener(this);
		setContentView(tiView);
		Log.e("SlideShow", "init_Setcontentview");
		File path = new File(Environment.getExternalStorageDirectory(),
				"Compositions/gateau/");
		TilesPyramid tiles = new TilesPyramidOnAsset(this, "gateau");
		Log.e("SlideShow", "init_TP");
		// The loop does not start here; SlideShowController's ready listener calls start() once
		// the view's first layout has given it a size.
		wpCtr = new SlideShowController(tiView, tiles);
		Log.e("SlideShow", "init_SSCtr");
	}

	/**
	 * The loop ends with the activity, so its pending messages no longer hold it.
	 */
	@Override
	protected void onDestroy()
	{
		wpCtr.stop();
		super.onDestroy();
	}

	/**
	 * close the slideshow on click
	 */
	@Override
	public void onClick(View v)
	{
		// The activity registered itself as the image view's click listener, so a tap on the
		// picture lands here.
		finish();
	}
}
