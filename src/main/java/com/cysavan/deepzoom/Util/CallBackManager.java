/*
 * Keeps a thread-synchronized set of callbacks and fans each event out to them through the
 * subclass's notifyListener, counting how many report success. A newly subscribed callback is
 * immediately replayed the subclass's last valid event, if there is one, so late subscribers start
 * in the current state.
 */
package com.cysavan.deepzoom.Util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class CallBackManager<C,P> {
	private Set<C> listeners =  Collections.synchronizedSet(new HashSet<C>());
	
	public int notifyListeners(P parameters){
		int nbListenersNotified=0;
		// Iterating over an array snapshot lets callbacks subscribe or unsubscribe during
		// notification without disturbing the loop.
		for(Object l : listeners.toArray()){
			boolean notified = notifyListener((C)l, parameters);
			if (notified) nbListenersNotified++;
		}
		return nbListenersNotified;
	}
	public boolean subscribe(C callback) {
		// Adding a callback that is already present returns false and skips the replay, so no
		// callback is subscribed twice.
		if (!listeners.add(callback))
			return false;
		
		P lastParams = getLastValidEvent();
		if (lastParams != null) notifyListener(callback, lastParams);
		return true;
	}
	public boolean unsubscribe(C callback) {
		return listeners.remove(callback);
	}
	
	protected abstract P getLastValidEvent();

	
	public abstract boolean notifyListener(C l, P parameters);

}
