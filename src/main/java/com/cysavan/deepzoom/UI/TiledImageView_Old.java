package com.cysavan.deepzoom.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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

public class TiledImageView_Old extends View implements Handler.Callback {
	private static final int MSG_TILE_LOADED = 0;
	private Handler msgHdl = new Handler(this);
	private OnLayoutChange layoutChangeCallBackMgr  = new OnLayoutChange();
	private SortedMap<Tile, Bitmap> tileViews = newTileViewsMap();
	private LoadBmpThread loadBmpThread;
	private Paint paint;

	public TiledImageView_Old(Context context) {
		super(context);
		loadBmpThread = new LoadBmpThread();
		loadBmpThread.start();
		paint = new Paint();
		paint.setAntiAlias(true);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(lp);
	}

	private SortedMap<Tile, Bitmap> newTileViewsMap() {
		return Collections.synchronizedSortedMap(new TreeMap<Tile,Bitmap>(new TileComparator()));
	}
	
	/**
	 * Allow the call back to get notified of the View dimensions and when they change.
	 * @param l	the object to call back.
	 * @return	if the object to call back didn't already listen to changes.
	 */
	public boolean setOnLayoutChangeListener(OnLayoutChange.OnLayoutChangeListener l) {
		return layoutChangeCallBackMgr.subscribe(l);
	}
	
	/**
	 * Stop listening for layout changes.
	 * @param l	the object to call back
	 * @return	if the object was subscribed to layout changes.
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
		Rect drawingRect = new Rect(0, 0, w, h);
		layoutChangeCallBackMgr.notifyListeners(drawingRect);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The loader stops before its next tile while the frame is drawn; a load already in
		// progress still finishes.
		loadBmpThread.pause();
		Tile[] tiles = tileViews.keySet().toArray(new Tile[tileViews.size()]); // to
																				// avoid
																				// concurrent
																				// modification
		for (Tile tile : tiles) {
			canvas.drawBitmap(tileViews.get(tile), null, tile.getDrawingRect(),paint);
		}
		loadBmpThread.endPause();
	}

	/**
	 * A loader cancelled at an earlier detach is replaced, since a Thread cannot be started twice,
	 * and it takes over the tiles still queued.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!loadBmpThread.running) {
			BlockingQueue<Tile> pending = loadBmpThread.tilesToLoad;
			loadBmpThread = new LoadBmpThread();
			loadBmpThread.addAll(pending);
			loadBmpThread.start();
		}
	}

	/**
	 * The loader stops with the view, so it no longer holds the view and its bitmaps.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		loadBmpThread.cancel();
	}

	private Bitmap readBitmap(Tile tile) {
		return tile.getBitmap();
	}
	
	private void updateTiles(Collection<Tile>tiles) {
		// Pending loads from the previous set are dropped before the new tiles are queued.
		loadBmpThread.clear();
		Tile[] tileViewsKeys = tileViews.keySet().toArray(
				new Tile[tileViews.size()]);
		Set<Tile> newTiles = new HashSet<Tile>(tiles);
		// Keeps tiles already loaded, recycles the bitmaps of those no longer wanted, and queues
		// only the new ones.
		for (Tile tile : tileViewsKeys) {
			if (newTiles.contains(tile)) {
				newTiles.remove(tile);
			} else {
				Bitmap bmp = tileViews.remove(tile);
				bmp.recycle();
			}
		}
		loadBmpThread.addAll(newTiles);
	}
	
	public void set(Set<Tile> tiles) {
		// The pause set here is lifted by endPause at the end of the next onDraw, which
		// invalidate() schedules.
		loadBmpThread.pause();
		invalidate();
		updateTiles(tiles);
	}

	public boolean handleMessage(Message msg) {
		boolean handled = true;
		switch (msg.what) {
		case MSG_TILE_LOADED:
			// Runs on the thread that constructed this view, since msgHdl is bound to that
			// thread's Looper.
			invalidate();
			break;
		default:
			handled = false;
		}
		return handled;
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
						} catch (Exception e) {
						}
					}
					if (!running)
						return;
				}
				try {
					// init is taken before take(), so the logged wait includes time blocked on an
					// empty queue.
					long init = System.currentTimeMillis();
					Tile tile = tilesToLoad.take();
					Log.d("LoadBmp", "NB tiles: " + tileViews.size());
					if (tileViews.containsKey(tile)) {
						Log.d("LoadBmp", "Tile Already Loaded: " + tile.toString());
					} else {
						long start = System.currentTimeMillis();
						tileViews.put(tile, readBitmap(tile));
						// Removing and then re-posting with a 5 ms delay merges several loaded
						// tiles into one invalidate.
						msgHdl.removeMessages(MSG_TILE_LOADED);
						msgHdl.sendMessageDelayed(
								Message.obtain(msgHdl, MSG_TILE_LOADED), 5L);
						long current = System.currentTimeMillis();
						Log.d("LoadBmp", "TileLoaded - wait: " + (start - init) + ", load: " + (current - start));
					}
				} catch (InterruptedException e) {
					Log.e("LoadBmp", "exception", e);
				}
			}
		}
		public void pause() {
			synchronized (this) {
				this.pause = true;
			}
		}
		public void endPause() {
			synchronized (this) {
				this.pause = false;
				notify();
			}
		}
		/**
		 * The interrupt wakes the loader out of a blocking take() or a pause.
		 */
		public void cancel() {
			synchronized (this) {
				this.running = false;
				this.pause = false;
				interrupt();
				notify();
			}
		}
	}
	
	/**
	 * Higher dz sorts first, then row, then column.
	 */
	private class TileComparator implements Comparator<Tile> {

		public int compare(Tile object1, Tile object2) {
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
