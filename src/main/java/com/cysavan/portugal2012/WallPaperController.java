/*
 * Drives an automatic zoom cycle on top of TiledImageController through its handler messages: once
 * the base controller is ready it waits, zooms into a random screen point, waits again, zooms back
 * out, and repeats. Each end of wait calls nextState, each finished animation starts a new wait,
 * and every animation tick notifies the image change listeners so they can redraw. setState and
 * stop clear queued messages so no stale wait or animation tick fires afterwards.
 */
package com.cysavan.portugal2012;

import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Message;

import com.cysavan.deepzoom.UI.TiledImageBaseController;
import com.cysavan.deepzoom.UI.TiledImageController;
import com.cysavan.deepzoom.UI.TiledImageView;
import com.cysavan.deepzoom.model.TilesPyramid;

import java.util.Random;

public class WallPaperController extends TiledImageController implements TiledImageBaseController.Ready, SensorEventListener {

    protected static final int MSG_END_WAITING = 3;

    /**
     * Delays are in milliseconds as passed to sendEmptyMessageDelayed: 4096 here, 1024 for the
     * short wait.
     */
    protected static final int WAIT_DURATION = 4 * 1024;

    protected static final int SHORT_WAIT_DURATION = 1024;

    protected static final int DEEPZOOM_DURATIONS  = 3 * 1024 ;
    protected enum State{ ZOOM, DEZOOM}

    protected State state = State.DEZOOM;
    private OnImageChange imageChangeCallBackMgr = new OnImageChange();
    
    public WallPaperController(TiledImageView view, TilesPyramid models){
        super(view,models);
        // Readiness of the base controller calls onReady, which starts the first wait.
        bCtrl.setReadyListener(this);
    }
    
    public boolean setOnImageChangeListener(OnImageChange.OnImageChangeListener listener){
        return imageChangeCallBackMgr.subscribe(listener);
    }

    public boolean removeOnImageChangeListener(OnImageChange.OnImageChangeListener listener){
        return imageChangeCallBackMgr.unsubscribe(listener);
    }
    
    @Override
    public void onReady() {
        start();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }
    
    public void zoomIn(PointF center) {
        setState(State.ZOOM);
        animatedDeepZoom(center, DEEPZOOM_DURATIONS);
    }
    
    public void start(){
        state = State.DEZOOM;
        startWaiting();
    }
    public void stop(){
        msgHdl.removeMessages(MSG_END_WAITING);
        msgHdl.removeMessages(MSG_ANIMATION);
    }
       
    public void animationAuto() {
        Random gen = new Random();
        Rect viewScreen = bCtrl.getViewScreen();
        // Random point in [0, width) by [0, height) of the view screen; nextInt throws if either
        // size is 0.
        PointF newCB = new PointF(gen.nextInt(viewScreen.width()), gen.nextInt(viewScreen.height()));
        zoomIn(newCB);
        animatedDeepZoom(newCB, DEEPZOOM_DURATIONS);
    }
    
    public void startWaiting() {
        msgHdl.removeMessages(MSG_END_WAITING);
        msgHdl.sendEmptyMessageDelayed(MSG_END_WAITING, WAIT_DURATION);
    }
    
    public void startShortWaiting() {
        msgHdl.removeMessages(MSG_END_WAITING);
        msgHdl.sendEmptyMessageDelayed(MSG_END_WAITING, SHORT_WAIT_DURATION);
    }



    protected void nextState() {
        switch (state) {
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
    
    protected void setState(State newState){
        // Clearing both message kinds stops the old wait and animation so they cannot fire into
        // the new state.
        msgHdl.removeMessages(MSG_END_WAITING);
        msgHdl.removeMessages(MSG_ANIMATION);
        state = newState;
    }


    @Override
    public boolean handleMessage(Message msg) {
        boolean r = true;
        switch (msg.what) {
        case MSG_END_WAITING:
            nextState();
            break;
        case MSG_ANIMATION:
            Animation anim = (Animation) msg.obj;
            // handleTick returning false ends the animation, and the cycle goes on after a full
            // wait.
            if (!anim.handleTick()) {
                startWaiting();
            }
            // Sent on every tick, the last one included, with no parameter.
            imageChangeCallBackMgr.notifyListeners(null); 
            break;

        case MSG_RETURN_IN_BOUNDS:
            break;
        default:
            r = false;
        }
        return r;
    }
    
}
