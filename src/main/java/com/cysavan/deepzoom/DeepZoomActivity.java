/*
 * Shows the deep-zoom view from the album layout and points it at a tile folder on external
 * storage. Clicks on two buttons become zoom-in or zoom-out steps on that view.
 */
package com.cysavan.deepzoom;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;

import com.cysavan.deepzoom.UI.DeepZoomView;
import com.cysavan.deepzoom.model.TiledImage;
import com.cysavan.portugal2012.R;

import java.io.File;
import java.util.List;

public class DeepZoomActivity extends Activity implements OnClickListener
{
	private DeepZoomView deepZoomView;
	private List<TiledImage> tiledImages;
	private int lastTouchX = 0;
	private int lastTouchY = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_item);

		deepZoomView = findViewById(R.color.dark_grey);

		// setRootDir builds a file-based tile pyramid and a new controller for it; the view's
		// gestures and zoom steps go through that controller.
		deepZoomView.setRootDir(new File(Environment
				.getExternalStorageDirectory(), "Compositions/gateau/"));
	}

	/**
	 * zoom in or out depending on the clicked button
	 */
	@Override
	public void onClick(View v)
	{
		// Only the two zoom ids act; any other clicked view falls through the switch and does
		// nothing.
		switch (v.getId())
		{
		case R.color.stronger_grey:
			deepZoomView.zoomInInc();
			break;
		case R.color.zoom_out:
			deepZoomView.zoomOutInc();
			break;
		}
	}

}
