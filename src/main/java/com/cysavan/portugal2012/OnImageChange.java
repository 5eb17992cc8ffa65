/*
 * Carries image change notices without data: each listener's onImageChange result decides whether
 * it counts as notified, and no earlier event is ever replayed.
 */
package com.cysavan.portugal2012;

public class OnImageChange extends
        CallBackManager<OnImageChange.OnImageChangeListener, Void> {
    public interface OnImageChangeListener {
        public boolean onImageChange();
    }
    
    @Override
    public int notifyListeners(Void parameters) {
        return super.notifyListeners(parameters);
    }

    @Override
    public boolean notifyListener(OnImageChangeListener listener, Void parameters) {
        return listener.onImageChange();
    }
    
    /**
     * Null makes subscribe skip the replay.
     */
    @Override
    protected Void getLastValidEvent() {
        return null;
    }
    
}
