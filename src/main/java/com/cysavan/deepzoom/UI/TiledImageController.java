/*
 * Drives zoom and pan of a tiled image through a TiledImageBaseController, and animates them by
 * reposting MSG_ANIMATION to a Handler every ANIM_TICK milliseconds. Each command first calls
 * takeCommands, which drops any pending animation or return-in-bounds message, so a new command
 * halts a running animation. An Animation splits a scale factor into equal geometric steps and a
 * move into equal linear steps, applying one per message. releaseCommands schedules
 * goBackInBounds, which animates to the scale and center that fit the bounds.
 */
package com.cysavan.deepzoom.UI;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cysavan.deepzoom.model.TilesPyramid;

public class TiledImageController implements Handler.Callback {
	protected static final int MSG_RETURN_IN_BOUNDS = 1;
	protected static final int MSG_ANIMATION = 2;

	private static final int ANIM_TICK = 50;
	private static final int STD_ANIM_DURATION = 512;
	private static final int DELAY_OUT_OF_BOUNDS = 128;
	private static final int BACK_IN_BOUNDS_DURATION = 128;

	protected TiledImageBaseController bCtrl;
	protected Handler msgHdl;

	protected float zoomMax = 2.0f;

	public TiledImageController(TiledImageView view, TilesPyramid models) {
		this.bCtrl = new TiledImageBaseController(view, models);
		this.msgHdl = new Handler(this);
	}

	public TiledImageBaseController getBaseController() {
		return this.bCtrl;
	}
	
	public float getZoomFactor() {
		return 1.0f / this.bCtrl.getDezoomFactor();
	}

	public void zoom(float scaleFactor) {
		takeCommands();
		PointF newCB = this.bCtrl.getCenter();
		this.bCtrl.zoomOnCenterB(scaleFactor, newCB);
	}

	/**
	 * zooms to a specified center
	 * 
	 * @param scaleFactor
	 *            the scale factor used to zoom in (strictly superior to 0)
	 * @param newCenter
	 *            the position to go to (in a relative unit, as a proportion of
	 *            the best quality pixels dimensions)
	 */
	public void zoomOn(float scaleFactor, PointF newCenter) {
		takeCommands();
		PointF newCB = this.bCtrl.getBaseCoordinates(newCenter);
		this.bCtrl.zoomOnCenterB(scaleFactor, newCB);
	}

	public void zoomWithFixedPoint(float scaleFactor, PointF fixedPoint) {
		takeCommands();
		// tsF = dezoom × (1 − 1/scaleFactor): with dezoom 2 and scaleFactor 2 it is 1, so the
		// translation in base units equals fixedPoint; a scaleFactor of 1 gives 0 and no
		// translation.
		float tsF = this.bCtrl.getDezoomFactor() * (1 - (1 / scaleFactor));
		PointF vB = new PointF(fixedPoint.x * tsF, fixedPoint.y * tsF);
		this.bCtrl.zoomAndTranslate(scaleFactor, vB);
	}

	/**
	 * translates
	 * 
	 * @param vector
	 *            the vector of the translation, in a relative unit, so it is
	 *            independent of the current offset and dezoom factor
	 */
	public void translate(PointF vector) {
		Log.d("DEEP ZOOM TRANSLATE ", vector.x + " " + vector.y);
		takeCommands();
		this.bCtrl.translate(this.bCtrl.getVectorInBase(vector));
	}

	public void animatedZoom(float scaleFactor) {
		takeCommands();
		Animation anim = new Animation(scaleFactor, STD_ANIM_DURATION);

		msgHdl.sendMessageDelayed(Message.obtain(msgHdl, MSG_ANIMATION, anim),
				ANIM_TICK);
	}

	public void animatedZoomOn(float scaleFactor, PointF newCenter) {
		animatedZoomOnB(scaleFactor, bCtrl.getBaseCoordinates(newCenter),
				STD_ANIM_DURATION);
	}

	public void animatedZoomOnB(float scaleFactor, PointF newCB, int duration) {
		takeCommands();
		Animation anim = new Animation(scaleFactor, newCB, duration,
				Type.ZOOM_AND_MOVE);

		this.msgHdl.sendMessageDelayed(
				Message.obtain(this.msgHdl, MSG_ANIMATION, anim), ANIM_TICK);
	}

	public void animatedDeepZoom(PointF center, int duration) {
		takeCommands();
		// Chosen so that the current zoom 1/dezoom times this factor equals zoomMax: dezoom 4 and
		// zoomMax 2 give 8, and 0.25 × 8 = 2. The target center is then replaced by the nearest
		// center that stays in bounds at that scale.
		float scaleFactor = bCtrl.getDezoomFactor() * zoomMax;
		PointF newCB = bCtrl.getBaseCoordinates(center);
		newCB = bCtrl.getClosestBoundedCenter(newCB, scaleFactor);
		Animation anim = new Animation(scaleFactor, newCB, duration,
				Type.ZOOM_AND_MOVE);
		msgHdl.sendMessageDelayed(Message.obtain(msgHdl, MSG_ANIMATION, anim),
				ANIM_TICK);
	}

	public void animatedZoomReset(int duration) {
		takeCommands();
		// Chosen so that 1/dezoom times the factor equals 1/getDezoomMax(): dezoom 2 and a dezoom
		// max of 8 give 0.25.
		float scaleFactor = bCtrl.getDezoomFactor() / bCtrl.getDezoomMax();
		PointF newCB = bCtrl.getClosestBoundedCenter(scaleFactor);
		Animation anim = new Animation(scaleFactor, newCB, duration,
				Type.ZOOM_AND_MOVE);
		msgHdl.sendMessageDelayed(Message.obtain(msgHdl, MSG_ANIMATION, anim),
				ANIM_TICK);

	}

	/**
	 * An animation continues only by reposting its message, so removing it here stops the
	 * animation at its current step.
	 */
	public void takeCommands() {
		this.msgHdl.removeMessages(MSG_RETURN_IN_BOUNDS);
		this.msgHdl.removeMessages(MSG_ANIMATION);
	}

	public void releaseCommands() {
		this.msgHdl.removeMessages(MSG_RETURN_IN_BOUNDS);
		// While an animation is pending, its last tick calls this method again, so the return to
		// bounds waits until the animation ends.
		if (!this.msgHdl.hasMessages(MSG_ANIMATION)) {
			msgHdl.sendEmptyMessageDelayed(MSG_RETURN_IN_BOUNDS, DELAY_OUT_OF_BOUNDS);
		}
	}

	protected void goBackInBounds() {
		takeCommands();
		float scaleFactor = bCtrl.getScaleFactorToFitBounds();
		PointF newCB = bCtrl.getClosestBoundedCenter(scaleFactor);
		// Nothing is posted when the view already fits, which ends the cycle; a BACK_IN_BOUNDS
		// animation also skips releaseCommands on its last tick, so it schedules no further
		// return.
		if (scaleFactor != 1.0f || !newCB.equals(bCtrl.getCenter())) {
			Animation anim = new Animation(scaleFactor, newCB,
					BACK_IN_BOUNDS_DURATION, Type.BACK_IN_BOUNDS);
			msgHdl.sendMessageDelayed(
					Message.obtain(msgHdl, MSG_ANIMATION, anim), ANIM_TICK);
		}
	}

	public boolean handleMessage(Message msg) {
		boolean handled = true;
		switch (msg.what) {
		case MSG_RETURN_IN_BOUNDS:
			goBackInBounds();
			break;
		case MSG_ANIMATION:
			Animation anim = (Animation) msg.obj;
			anim.handleTick();
			break;
		default:
			handled = false;
		}
		return handled;
	}

	protected enum Type {
		ZOOM, ZOOM_AND_MOVE, BACK_IN_BOUNDS
	}

	protected class Animation {
		/**
		 * The nbSteps-th root of the scale factor, so nbSteps ticks multiply back to it: a factor
		 * of 2 over 10 steps gives about 1.0718 per tick.
		 */
		private float stepSF;
		private PointF stepVector;
		private PointF prevCB;
		private Type type;
		private int nbSteps;
		private int step = 0;

		public Animation(float scaleFactor, int duration) {
			// Counts whole ticks only: 512 / 50 gives 10 steps, and 128 / 50 gives 2. A duration
			// shorter than a tick still takes one step.
			this.nbSteps = Math.max(1, duration / ANIM_TICK);
			this.stepSF = (float) Math.exp(Math.log(scaleFactor) / nbSteps);
			this.type = Type.ZOOM;
		}

		public Animation(float scaleFactor, PointF newCB, int duration,
				Type type) {
			this(scaleFactor, duration);
			this.type = type;
			// The start center is read when the animation is built, one ANIM_TICK before its first
			// tick.
			this.prevCB = bCtrl.getCenter();
			this.stepVector = new PointF((newCB.x - this.prevCB.x) / this.nbSteps,
					(newCB.y - this.prevCB.y) / this.nbSteps);
		}

		public boolean handleTick() {
			boolean continuing = true;
			this.step++;
			// Ticks 1 to nbSteps each apply a step; tick nbSteps + 1 applies nothing and ends the
			// animation without reposting.
			if (this.step > nbSteps) {
				continuing = false;
				if (this.type != Type.BACK_IN_BOUNDS) {
					releaseCommands();
				}
			} else {
				switch (this.type) {
				case ZOOM:
					zoom(this.stepSF);
					break;
				case ZOOM_AND_MOVE:
				case BACK_IN_BOUNDS:
					// The center is computed from the start point, not accumulated, so at step
					// nbSteps it is prevCB + (newCB − prevCB), the target itself.
					PointF stepCenter = new PointF(this.stepVector.x * this.step
							+ this.prevCB.x, this.stepVector.y * this.step
							+ this.prevCB.y);
					bCtrl.zoomOnCenterB(this.stepSF, stepCenter);
					break;
				default:
				}
				// Reposted after the step because zoom() calls takeCommands, which would remove a
				// message sent before it.
				msgHdl.sendMessageDelayed(
						Message.obtain(msgHdl, MSG_ANIMATION, this), ANIM_TICK);
			}
			return continuing;
		}
	}
}
