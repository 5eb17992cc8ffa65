/*
 * Live wallpaper whose engine shows the tiled asset image "portugal2012" through a
 * WallPaperController. The engine builds view, pyramid and controller in onCreate, then redraws
 * the surface whenever the controller reports an image change. Drags and home screen scrolling
 * move the image and restart the wait, a tap zooms toward the tapped point, and hiding the
 * wallpaper or destroying its surface stops the pending waits and animations.
 */
package com.cysavan.portugal2012;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.cysavan.deepzoom.UI.TiledImageView;
import com.cysavan.deepzoom.model.TilesPyramid;
import com.cysavan.deepzoom.model.TilesPyramidOnAsset;

public class WallPaperService extends WallpaperService {

    public static final String SHARED_PREF_FILE = "splash_add.pref";
    public static final String SPKEY_PP_PATH = "photopatch_path";
    private static final int[] WP_BG_COLOR = new int[] { 0xe0, 0xe0, 0xe0 };


    public WallpaperService.Engine onCreateEngine() {
        return new DeepZoomEngine();
    }

    public class DeepZoomEngine extends WallpaperService.Engine implements OnImageChange.OnImageChangeListener, GestureDetector.OnGestureListener {

        private TiledImageView view;

        private WallPaperController tiCtr;

        private Rect screenView;

        private int width;

        private int height;

        private GestureDetector gd;

        private int lastXPixelOffset;

        private int lastYPixelOffset;

        public DeepZoomEngine() {
            super();
        }
        
        @Override
        public void onCreate(android.view.SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // The desired minimum size serves as the screen until onSurfaceChanged gives the real
            // size.
            screenView = new Rect(0, 0,getDesiredMinimumWidth(), getDesiredMinimumHeight());
            view = new TiledImageView(WallPaperService.this);
            TilesPyramid tiles = new TilesPyramidOnAsset(WallPaperService.this,"portugal2012");
            tiCtr = new WallPaperController(view, tiles);
            tiCtr.getBaseController().onLayoutChange(screenView);
            tiCtr.setOnImageChangeListener(this);
            // Subscribing replays nothing, so the first frame is drawn here.
            onImageChange();
            setTouchEventsEnabled(true);
            // This engine is the gesture listener; touch events reach it through onTouchEvent.
            this.gd = new GestureDetector(this);
        }

       public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // The controller is laid out again for each new surface size.
            this.screenView = new Rect(0, 0, width, height);
            tiCtr.getBaseController().onLayoutChange(screenView);
            this.width = width;
            this.height = height;
        } 
         @Override 
        public void onTouchEvent(MotionEvent event) { 
            gd.onTouchEvent(event);
            super.onTouchEvent(event);
        }

        @Override
        public boolean onImageChange() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                // lockCanvas can return null when the surface is not ready; then nothing is drawn
                // and nothing is unlocked.
                c = holder.lockCanvas();
                if (c != null) {
                    view.doDraw(c);
                }
            } finally {

                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }
            // False keeps this listener out of the count notifyListeners returns.
            return false;
        }
        
        public void onVisibilityChanged(boolean visible) {
            if (visible) 
            {
                // Becoming visible always animates back to the reset zoom over DEEPZOOM_DURATIONS.
                tiCtr.animatedZoomReset(WallPaperController.DEEPZOOM_DURATIONS);
                Log.d("TAG", "Visible");
            } else {
                // Removes the queued wait and animation messages, so nothing advances while
                // hidden.
                tiCtr.stop();
                Log.d("TAG", "INVisible");
            }
        }

        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // As when hidden, no queued messages outlive the surface.
            tiCtr.stop();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Dragging works only while getDezoomFactor is at most 1; otherwise the scroll is
            // still consumed but does nothing.
            if (tiCtr.getBaseController().getDezoomFactor() <=1 ){
                tiCtr.translate(new PointF(distanceX,distanceY));
                onImageChange();
                // After a drag the cycle resumes with the 1024 ms wait instead of the 4096 ms one.
                tiCtr.startShortWaiting();
             }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            tiCtr.zoomIn(new PointF(e.getX(),e.getY()));
            // zoomIn cleared pending messages; this queues an end of wait 4096 ms later, where
            // nextState leaves ZOOM.
            tiCtr.startWaiting();
            return true;
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset){
            // The image follows the home screen scroll: it moves by the change of the pixel offsets
            // since the last call, as a drag does, and is redrawn at once.
            tiCtr.translate(new PointF(lastXPixelOffset - xPixelOffset, lastYPixelOffset - yPixelOffset));
            // Offsets start at 0, so a first call with xPixelOffset -300 translates by 300;
            // storing them makes later calls move by differences only.
            lastXPixelOffset = xPixelOffset;
            lastYPixelOffset = yPixelOffset;
            onImageChange();
            // translate drops a running animation, whose end would have started the next wait.
            tiCtr.startWaiting();
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }
    }
}
