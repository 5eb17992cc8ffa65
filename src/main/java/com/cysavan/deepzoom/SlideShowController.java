package com.cysavan.deepzoom;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Message;

import com.cysavan.deepzoom.UI.TiledImageBaseController;
import com.cysavan.deepzoom.UI.TiledImageController;
import com.cysavan.deepzoom.UI.TiledImageView;
import com.cysavan.deepzoom.model.TilesPyramid;

import java.util.Random;

/**
 * An endless loop: zoom toward a random point, wait, zoom back out, wait, and repeat. The state is
 * the last transition begun.
 */
public class SlideShowController extends TiledImageController implements
		TiledImageBaseController.Ready
{
	/*
	 * Durations
	 */
	/**
	 * duration of deepZoom transition
	 */
	protected final static int DEEPZOOM_DURATIONS = 6 * 1024;
	/**
	 * wait between the end of a zoom and the next state
	 */
	protected final static int WAIT_DURATION = 5 * 1024;

	/*
	 * Msg transmitted through handler
	 */
	/**
	 * notify to switch to the next state
	 */
	protected final static int MSG_END_WAITING = 3;

	/*
	 * Current state of the slideshow
	 */
	protected enum State
	{
		ZOOM, DEZOOM
	}

	/**
	 * Starts as DEZOOM so that the first nextState call zooms in.
	 */
	protected State state = State.DEZOOM;

	public SlideShowController(TiledImageView view, TilesPyramid models)
	{
		super(view, models);

		// callback notify when baseRect is ready
		bCtrl.setReadyListener(this);
	}

	@Override
	public void onReady()
	{
		start();
	}

	/**
	 * do a zoom toward the given point and setup animation parameters
	 */
	public void zoomIn(PointF newCB)
	{
		setState(State.ZOOM);
		animatedDeepZoom(newCB, DEEPZOOM_DURATIONS);
	}

	/**
	 * start the endless loop
	 */
	public void start()
	{
		// Forcing DEZOOM makes the loop always begin with a zoom in, wherever an earlier loop
		// stopped.
		state = State.DEZOOM;
		nextState();
	}

	public void stop()
	{
		msgHdl.removeMessages(MSG_END_WAITING);
		// Animation ticks are dropped along with the pending state switch.
		msgHdl.removeMessages(MSG_ANIMATION);
	}

	/**
	 * perform a zoom with fix-point randomly choose
	 */
	public void animationAuto()
	{
		Random gen = new Random();
		Rect viewScreen = bCtrl.getViewScreen();
		// nextInt needs a positive bound, so the view must have non-zero width and height. The
		// point falls in [0, width) x [0, height).
		PointF newCB = new PointF(gen.nextInt(viewScreen.width()),
				gen.nextInt(viewScreen.height()));
		zoomIn(newCB);
		animatedDeepZoom(newCB, DEEPZOOM_DURATIONS);
	}

	/**
	 * at the end of an animation, this method is called to setup the waiting
	 * duration later the state will switch (see handleMessage)
	 */
	protected void startWaiting()
	{
		// Removing first keeps at most one pending switch, so two animation ends cannot advance
		// the state twice.
		msgHdl.removeMessages(MSG_END_WAITING);
		msgHdl.sendEmptyMessageDelayed(MSG_END_WAITING, WAIT_DURATION);
	}

	protected void nextState()
	{
		switch (state)
		{
		case ZOOM:
			setState(State.DEZOOM);
			animatedZoomReset(DEEPZOOM_DURATIONS);
			break;
		case DEZOOM:
			setState(State.ZOOM);
			animationAuto();
			break;
		}
	}

	protected void setState(State newState)
	{
		// Every state change cancels the pending switch and any queued tick, so an old timer
		// cannot act on the new state.
		msgHdl.removeMessages(MSG_END_WAITING);
		msgHdl.removeMessages(MSG_ANIMATION);
		state = newState;
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		boolean result = true;
		switch (msg.what)
		{
		case MSG_RETURN_IN_BOUNDS:
			break;
		case MSG_END_WAITING:
			nextState();
			break;
		case MSG_ANIMATION:
			Animation anim = (Animation) msg.obj;
			// animation finished
			if (!anim.handleTick())
				// switch state after waiting
				startWaiting();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
}
