/*
 * Shows the tiles of an image on a SurfaceView with two worker threads. set() compares the
 * requested tiles with the bitmaps already in tileViews, recycles those no longer wanted and
 * queues the missing ones for LoadBmpThread, which reads each bitmap into the map and posts
 * MSG_TILE_LOADED to the handler. Both the handler and set() wake DrawThread, which paints the
 * background and then each held bitmap in TileComparator order. The loader starts in the
 * constructor and the drawer in surfaceCreated; surfaceDestroyed stops both and drops them, and
 * initThreads builds new ones on the next surfaceCreated.
 */
package com.cysavan.deepzoom.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.cysavan.deepzoom.Util.OnLayoutChange;
import com.cysavan.deepzoom.model.Tile;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TiledImageView extends SurfaceView implements Handler.Callback,
		SurfaceHolder.Callback {
	private static final int MSG_TILE_LOADED = 0;
	/**
	 * Java thread priorities run from 1 to 10 with 5 as normal, so loading runs below the default
	 * and drawing above it.
	 */
	private static final int THREAD_PRIO_LOAD_BMP = 3;
	private static final int THREAD_PRIO_DRAW = 7;
	private static final int[] BG_COLOR = new int[] { 247, 234, 198 };
	private DrawThread drawThread;
	private LoadBmpThread loadBmpThread;
	private SurfaceHolder surfaceHolder;
	private Handler msgHdl = new Handler(this);
	private OnLayoutChange layoutChangeCallBackMgr = new OnLayoutChange();
	/**
	 * Shared by the loader, the draw thread and the UI thread. The synchronized wrapper locks on
	 * itself, so doDraw's synchronized block also holds off the loader's put and the removals in
	 * updateTiles.
	 */
	private SortedMap<Tile, Bitmap> tileViews = newTileViewsMap();
	private Paint paint;
	private Drawable bg;

	public TiledImageView(Context context) {
		super(context);
		initThreads();
		paint = new Paint();
		paint.setAntiAlias(true);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(lp);
		this.surfaceHolder = this.getHolder();
		this.surfaceHolder.addCallback(this);
		this.bg = this.getBackground();
	}

	public void initThreads() {
		if (this.loadBmpThread == null) {
			loadBmpThread = new LoadBmpThread();
			loadBmpThread.setPriority(THREAD_PRIO_LOAD_BMP);
			loadBmpThread.start();
		}
		if (this.drawThread == null) {
			drawThread = new DrawThread();
			drawThread.setPriority(THREAD_PRIO_DRAW);
		}
	}

	private SortedMap<Tile, Bitmap> newTileViewsMap() {
		return Collections
				.synchronizedSortedMap(new TreeMap<Tile, Bitmap>(
						new TileComparator()));
	}

	/**
	 * Allow the call back to get notified of the View dimensions and when they
	 * change.
	 * 
	 * @param l
	 *            the object to call back.
	 * @return if the object to call back didn't already listen to changes.
	 */
	public boolean setOnLayoutChangeListener(OnLayoutChange.OnLayoutChangeListener l) {
		return layoutChangeCallBackMgr.subscribe(l);
	}

	/**
	 * Stop listening for layout changes.
	 * 
	 * @param l
	 *            the object to call back
	 * @return if the object was subscribed to layout changes.
	 */
	public boolean removeOnLayoutChangeListener(OnLayoutChange.OnLayoutChangeListener l) {
		return layoutChangeCallBackMgr.unsubscribe(l);
	}

	/**
	 * Notifies the layout listeners of the new drawing size.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.d("TiledImageView", "onsizechanged");
		Rect drawingRect = new Rect(0, 0, w, h);
		layoutChangeCallBackMgr.notifyListeners(drawingRect);
	}

	public void doDraw(Canvas canvas) {
		canvas.drawRGB(BG_COLOR[0], BG_COLOR[1], BG_COLOR[2]);
		// Keys are copied to an array so the map is not locked for the whole loop while the loader
		// adds tiles; each get then checks that the tile is still held.
		Tile[] tiles = tileViews.keySet().toArray(new Tile[tileViews.size()]);
		for (Tile tile : tiles) {
			// The map stays locked while a bitmap is drawn: updateTiles removes a tile from the map
			// before it recycles its bitmap, so a bitmap found here is not recycled during the draw.
			synchronized (tileViews) {
				Bitmap bmp = tileViews.get(tile);
				if (bmp != null && ! bmp.isRecycled()) {
					canvas.drawBitmap(bmp, null, tile.getDrawingRect(), paint);
				}
			}
		}
	}

	private Bitmap readBitmap(Tile tile) {
		return tile.getBitmap();
	}

	private void updateTiles(Collection<Tile> tiles) {
		// Null once the surface is destroyed, and then the request is dropped.
		if (this.loadBmpThread != null) {
			// The queue is emptied first, so tiles from an earlier request that are not yet loaded
			// are not loaded any more; the wanted ones are queued again below.
			this.loadBmpThread.clear();
			Tile[] tileViewsKeys = tileViews.keySet().toArray(
					new Tile[tileViews.size()]);
			Set<Tile> newTiles = new HashSet<Tile>(tiles);
			// Example: holding {A, B} and asked for {B, C}, B is kept, A is removed and its bitmap
			// recycled, and only C is queued.
			for (Tile tile : tileViewsKeys) {
				if (newTiles.contains(tile)) {
					newTiles.remove(tile);
				} else {
					Bitmap bmp = tileViews.remove(tile);
					bmp.recycle();
				}
			}
			this.loadBmpThread.addAll(newTiles);
		}
	}

	public void set(Set<Tile> tiles) {
		updateTiles(tiles);
		if (this.drawThread != null) {
			this.drawThread.draw();
		}
	}

	public boolean handleMessage(Message msg) {
		boolean handled = true;
		switch (msg.what) {
		case MSG_TILE_LOADED:
			if (this.drawThread != null) {
				this.drawThread.draw();
			}
			break;
		default:
			handled = false;
		}
		return handled;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("TiledImageView", "Z! surface created");
		this.initThreads();
		// A Thread can be started only once, so isAlive skips a draw thread that is already
		// running; after surfaceDestroyed, initThreads has built a new one.
		if (!this.drawThread.isAlive()) {
			this.drawThread.start();
			this.drawThread.draw();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i("TiledImageView", "Z! surface changed");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("TiledImageView", "Z! surface destroyed");
		// Each cancel joins its thread, so the draw thread has stopped using the surface before
		// this callback returns.
		loadBmpThread.cancel();
		drawThread.cancel();
		loadBmpThread = null;
		drawThread = null;
	}
	
	

	private class DrawThread extends Thread {

		/**
		 * Requests are coalesced: any number of draw() calls made before the thread wakes produce
		 * one frame.
		 */
		private boolean drawOne;
		private boolean running;

		public DrawThread() {
			super();
			synchronized (this) {
				this.drawOne = false;
				this.running = true;
			}
		}

		public void draw() {
			synchronized (this) {
				this.drawOne = true;
				this.notify();
			}
		}

		@Override
		public void run() {
			while (this.running) {
				synchronized (this) {
					while (!this.drawOne) {
						try {
							wait();
						} catch (Exception e) {
						}
					}
					if (!this.running)
						return;
					// Cleared before the frame, so a draw() call made while it is drawn asks for
					// one more frame.
					this.drawOne = false;
				}
				Canvas canvas = null;
				try {
					canvas = surfaceHolder.lockCanvas(null);
					if (canvas != null) {
						doDraw(canvas);
					}
				} finally {
					if (canvas != null) {
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}

		public void cancel() {
			boolean retry = true;
			synchronized (this) {
				// drawOne is set as well so the wait loop exits, and the running check that
				// follows returns without drawing.
				this.drawOne = true;
				this.running = false;
				notify();
				interrupt();
			}
			// join is retried until the thread has ended, since an interrupt of the calling thread
			// would otherwise cut the wait short.
			while (retry) {
				try {
					join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private class LoadBmpThread extends Thread {
		private BlockingQueue<Tile> tilesToLoad = new LinkedBlockingQueue<Tile>();
		private boolean running = true;
		private boolean pause = false;

		public LoadBmpThread() {
		}

		public void clear() {
			this.tilesToLoad.clear();
		}

		public void addAll(Collection<Tile> tiles) {
			this.tilesToLoad.addAll(tiles);
		}

		public void run() {
			while (running) {
				synchronized (this) {
					while (pause) {
						try {
							wait();
							Log.d("taga", "fin de wait");
						} catch (Exception e) {
						}
					}
					if (!running) {
						Log.d("taga", "running is false");
						return;
					}
				}
				try {
					// Blocks until a tile is queued; the interrupt from cancel makes it throw, and
					// the loop then sees running false and ends.
					Tile tile = tilesToLoad.take();
					if (!tileViews.containsKey(tile)) {
						tileViews.put(tile, readBitmap(tile));
						// Removing the pending message before sending a new one means a run of
						// loads less than 5 ms apart triggers one redraw, after the last of them.
						msgHdl.removeMessages(MSG_TILE_LOADED);
						msgHdl.sendMessageDelayed(
								Message.obtain(msgHdl, MSG_TILE_LOADED), 5L);
					}
				} catch (InterruptedException e) {
					Log.e("LoadBmp", "exception", e);
				}
			}
		}

		public void cancel() {
			boolean retry = true;
			synchronized (this) {
				this.running = false;
				this.pause = false;
				interrupt();
				notify();
			}
			while (retry) {
				try {
					join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
		}

	}

	private class TileComparator implements Comparator<Tile> {

		public int compare(Tile object1, Tile object2) {
			// Higher dz sorts first, then lower row, then lower column: dz 3 comes before dz 1,
			// and tiles of equal dz run row by row. Since doDraw follows this order, tiles with
			// lower dz are painted last, over the others.
			int diff = object2.getDz() - object1.getDz();
			if (diff == 0) {
				diff = object1.getRow() - object2.getRow();
				if (diff == 0) {
					diff = object1.getColumn() - object2.getColumn();
				}
			}
			return diff;
		}
	}

}
