/*
 * Turns raw MotionEvents into four higher-level callbacks: scroll, double tap, pinch scale and end
 * of gesture. newInstance picks a detector by platform level. The base detector wraps
 * GestureDetector for scrolls and double taps, and on level 8 and above a subclass adds
 * ScaleGestureDetector for pinch zoom. Every event must be fed through onTouchEvent, and the
 * listener field is set by newInstance after construction.
 */
package com.cysavan.deepzoom.Util;

import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public abstract class VersionedGestureDetector{
	OnGestureListener listener;
    public static VersionedGestureDetector newInstance(Context context, OnGestureListener listener) {
        // Build.VERSION.SDK is a string, so it is parsed. Below level 8 the detector has no
        // pinch-zoom support.
        final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        VersionedGestureDetector detector = null;
        if (sdkVersion < 8) {
            detector = new CupcakeDetector(context);
        } else {
            detector = new FroyoDetector(context);
        }
        // The listener is assigned only after the constructor returns, so no detector constructor
        // may call into it.
        detector.listener=listener;
        return detector;
    }

    public abstract boolean onTouchEvent(MotionEvent ev);

    private static class CupcakeDetector extends VersionedGestureDetector implements GestureDetector.OnGestureListener,GestureDetector.OnDoubleTapListener {
        GestureDetector gestureDetector;

        public CupcakeDetector(Context ctx){
        	gestureDetector = new GestureDetector(ctx, this);
        	// Long presses are disabled so that holding a finger still does not consume the
        	// gesture. The double-tap listener must be registered separately from the gesture
        	// listener.
        	gestureDetector.setIsLongpressEnabled(false);
        	gestureDetector.setOnDoubleTapListener(this);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev){
        	// The wrapped detector sees every event first, so its scroll and double-tap callbacks
        	// fire before the end-of-gesture check below.
        	gestureDetector.onTouchEvent(ev);

        	switch (ev.getAction()) {
            case (MotionEvent.ACTION_UP):
            case (MotionEvent.ACTION_CANCEL):
            	// Lifting or cancelling the touch always tells the listener that the gesture is
            	// over. Every event is reported as consumed, so the view keeps receiving the rest
            	// of the touch sequence.
            	listener.onEndGesture();
            	break;
            default:
            	break;
            }
            return true;
        }

		@Override
		public void onLongPress(MotionEvent e) {}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return listener.onScroll(e1,e2,distanceX, distanceY);
		}

		@Override
		public void onShowPress(MotionEvent e) {}

		@Override
		public boolean onDown(MotionEvent e) {return false;}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {return false;}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {return false;}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return listener.onDoubleTap(e);
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {return false;}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {return false;}
    }

    private static class FroyoDetector extends CupcakeDetector {
        private ScaleGestureDetector scaleDetector;

        public FroyoDetector(Context ctx) {
        	super(ctx);
            scaleDetector = new ScaleGestureDetector(ctx, new ScaleListener());
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
        	// Scrolls are dropped while a pinch is in progress, so two-finger zooming does not
        	// also pan the image.
        	return scaleDetector.isInProgress() ? false : super.onScroll(e1, e2, distanceX, distanceY);
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
        	boolean processed;
            // The scale detector must see the event before the base detector. The base method
            // always returns true, so this method also returns true for every event.
            processed = scaleDetector.onTouchEvent(ev); 
            // the gesture detector always gets the event as well
            return super.onTouchEvent(ev) || processed;
        }
        
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    		@Override
            public boolean onScale(ScaleGestureDetector detector) {
    			return listener.onScale(detector.getScaleFactor(),new PointF(detector.getFocusX(),detector.getFocusY()));
            }
    		@Override
    		public void onScaleEnd(ScaleGestureDetector detector) {
    			super.onScaleEnd(detector);
    			// Ending a pinch notifies the listener at once. The listener may then receive
    			// onEndGesture again when the last finger lifts.
    			listener.onEndGesture();
    		}
    	}
    }

    /**
     * Callbacks the detectors forward to. The focus passed to onScale is the pinch centre in view
     * coordinates.
     */
    public static interface OnGestureListener {
        public abstract boolean onScale(float scaleFactor, PointF focus);
		public abstract boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY);
		public abstract boolean onDoubleTap(MotionEvent e);
		public abstract void onEndGesture();
    }
}
