/*
 * Wraps one tiled image view in a frame and turns touch gestures on it into controller calls. A
 * double tap runs an animated 2x zoom at the tapped point, a pinch zooms around its focus, a
 * scroll translates, and the end of a gesture releases the commands. Tiles come either from a
 * directory or from a named asset folder, and each setter replaces the controller. The layout
 * constructor sets no source, so one setter must run before any gesture or zoom step reaches
 * tiCtr.
 */
package com.cysavan.deepzoom.UI;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;

import com.cysavan.deepzoom.Util.VersionedGestureDetector;
import com.cysavan.deepzoom.Util.VersionedGestureDetector.OnGestureListener;
import com.cysavan.deepzoom.model.TilesPyramid;
import com.cysavan.deepzoom.model.TilesPyramidOnAsset;
import com.cysavan.deepzoom.model.TilesPyramidOnSD;

import java.io.File;

public class DeepZoomView extends FrameLayout implements OnTouchListener,
		OnGestureListener
{
	/**
	 * Set only by setRootDir or setAssetDirName; every gesture and zoom method dereferences it.
	 */
	private TiledImageController tiCtr;
	private TiledImageView tiView;
	private VersionedGestureDetector gestureDetector;

	/**
	 * Kept so that setAssetDirName can build an asset pyramid after construction.
	 */
	private Context mContext;

	public DeepZoomView(Context context, File rootDir)
	{
		super(context);
		init(context);
		setRootDir(rootDir);
	}

	public DeepZoomView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		mContext = context;

		tiView = new TiledImageView(context);
		// Touches on the inner view come back to onTouch, which feeds them to the gesture
		// detector.
		tiView.setOnTouchListener(this);
		this.addView(tiView);

		gestureDetector = VersionedGestureDetector.newInstance(
				context, this);
	}

	// File based
	public void setRootDir(File rootDir)
	{
		// file system based
		TilesPyramid tiles = new TilesPyramidOnSD(rootDir);
		tiCtr = new TiledImageController(tiView, tiles);
	}

	// compressed asset based (uncompress on demand)
	public void setAssetDirName(String assetDirName){
		TilesPyramid tiles = new TilesPyramidOnAsset(mContext, assetDirName);
		tiCtr = new TiledImageController(tiView, tiles);
	}
	
	// forward all touch events to the tiled image view
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Every event goes straight to the inner view, and through its touch listener it reaches
		// the detector, whatever its position in this frame.
		return tiView.dispatchTouchEvent(ev);
	}

	/**
	 * pass touch events to the gesture detector
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		// The factor is relative to the current zoom, and the fixed point stays in view
		// coordinates.
		tiCtr.animatedZoomOn(2f, new PointF(e.getX(), e.getY()));
		return true;
	}

	@Override
	public void onEndGesture()
	{
		tiCtr.releaseCommands();
	}

	@Override
	public boolean onScale(float scaleFactor, PointF focusPoint)
	{
		tiCtr.zoomWithFixedPoint(scaleFactor, focusPoint);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY)
	{
		tiCtr.translate(new PointF(distanceX, distanceY));
		return true;
	}

	public void zoomInInc() {
		// One step zooms in by a factor of 2, and zoomOutInc uses the reciprocal, .5, for the
		// opposite step.
		tiCtr.animatedZoom(2f);
		
	}
	
	public void zoomOutInc() {
		tiCtr.animatedZoom(.5f);
		
	}
}
