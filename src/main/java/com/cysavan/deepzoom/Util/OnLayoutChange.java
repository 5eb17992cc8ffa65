/*
 * Broadcasts layout rectangles to OnLayoutChangeListener callbacks. It remembers the last
 * rectangle sent so that CallBackManager.subscribe can replay it to listeners that join later.
 */
package com.cysavan.deepzoom.Util;

import android.graphics.Rect;

public class OnLayoutChange extends CallBackManager<OnLayoutChange.OnLayoutChangeListener, Rect>{
	private Rect layout=null;
	
	@Override
	public int notifyListeners(Rect parameters) {
		// The rectangle is stored before notifying, so a listener that subscribes during this
		// broadcast is replayed the new layout. The same Rect object is kept, so later changes to
		// it by the caller show up in replays.
		layout=parameters;
		return super.notifyListeners(parameters);
	}

	@Override
	public boolean notifyListener(OnLayoutChangeListener l, Rect parameters) {
		return l.onLayoutChange(parameters);
	}

	@Override
	protected Rect getLastValidEvent() {
		return layout;
	}

	public static interface OnLayoutChangeListener {
		public boolean onLayoutChange(Rect position);
	}
}
