/*
 * Keeps a set of listeners of type C and hands them events of type P through the subclass's
 * notifyListener; a new subscriber is sent the last event at once if getLastValidEvent returns
 * one.
 */
package com.cysavan.portugal2012;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class CallBackManager<C,P> {

    private Set<C> listeners;
    
    public CallBackManager(){
        // The set drops duplicates, and synchronization lets threads subscribe and notify at the
        // same time.
        listeners = Collections.synchronizedSet(new HashSet<C>());
    }
    
    protected abstract P getLastValidEvent();
    public abstract boolean notifyListener(C listener,P parameters);
    public int notifyListeners(P parameters){
        int nbListenersNotified=0;
        // Iterating a copy lets a listener subscribe or unsubscribe during notification without
        // disturbing this loop.
        Object[] listenersArray = listeners.toArray();
        boolean notified;
        for( Object li:listenersArray){
            @SuppressWarnings("unchecked")
            C listener = (C) li;
            notified = notifyListener(listener,parameters);
            if(notified) nbListenersNotified++;
        }
        return nbListenersNotified;
    }
    public boolean subscribe(C callback){
        // A listener already present is not replayed the last event.
        if (!listeners.add(callback))
            return false;
        P lastParams = getLastValidEvent();
        if (lastParams!= null)
            notifyListener(callback, lastParams);
        return true;
    }
    public boolean unsubscribe(C callback){
        return listeners.remove(callback);
    }
}
