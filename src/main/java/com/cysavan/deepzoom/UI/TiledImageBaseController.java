package com.cysavan.deepzoom.UI;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.cysavan.deepzoom.Util.CallBackManager;
import com.cysavan.deepzoom.Util.OnLayoutChange;
import com.cysavan.deepzoom.model.Tile;
import com.cysavan.deepzoom.model.TilesPyramid;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps 'screen', the visible rect in base (largest image) coordinates, and a dezoom factor in
 * base units per view pixel. From these it picks the tile levels to draw and pushes the tiles to
 * the view.
 */
public class TiledImageBaseController implements OnLayoutChange.OnLayoutChangeListener
{
	/*
	 * a tile level stays the current one while the dezoom is below
	 * MAX_ONTILE_DEZOOM times that level
	 */
	private static final float MAX_ONTILE_DEZOOM = 1.5f;

	/**
	 * handles callbacks or functions to execute when controller's ready
	 */
	private ReadyCallBackManager readyCBMgr = new ReadyCallBackManager();

	/*
	 * dezoom : the ratio baseScreenRect on visibleScreenRect
	 */
	private float dezoomMax;
	/**
	 * 1 means one base unit per view pixel. Larger values show more of the image.
	 */
	private float dezoomFactor = 1;

	/*
	 * the rect where the picture is drawn in base coordinates isn't clipped
	 * yet because it can draw out of view
	 */
	private RectF screen;

	/* list of the input sub-images */
	private TilesPyramid models;

	/* view to alter */
	private TiledImageView view;

	private Set<Tile> upperTiles;
	private SortedSet<Integer> tileLevels;

	/*
	 * int id of current images use in next round to choose the right Model
	 * among subImages
	 */
	private int curTImgLevel = 0;
	private int upTImgLevel = 0;

	/*
	 * the view drawing rect, stored at the first layout
	 */
	private Rect viewScreen;

	/*
	 * largest image rect in base coordinates (to limit translation)
	 */
	private RectF baseScreen;

	/**
	 * base controller holds a view Rect which isn't in view coordinate
	 * 
	 * @param view
	 * @param models
	 */
	public TiledImageBaseController(TiledImageView view,
			TilesPyramid models)
	{
		this.view = view;
		this.models = models;

		// Levels are sorted ascending. All tiles of the last level are kept and drawn at every
		// zoom. An empty level set makes last() throw NoSuchElementException.
		tileLevels = new TreeSet<Integer>(models.getAvailableLevelIds());
		upperTiles = models.get(tileLevels.last()).getTiles();

		// listen to LayoutChange to know basic view properties
		view.setOnLayoutChangeListener(this);
	}

	public boolean setReadyListener(Ready listener)
	{
		return readyCBMgr.subscribe(listener);
	}

	public boolean removeReadyListener(Ready listener)
	{
		return readyCBMgr.unsubscribe(listener);
	}

	@Override
	public boolean onLayoutChange(Rect newDrawingRect)
	{
		// store our drawing rectangle and synchronize view
		viewScreen = new Rect(newDrawingRect);
		// Before setDezoomMax rescales it, screen equals the view rect, which is dezoom 1.
		screen = new RectF(newDrawingRect);

		initDezoomMax();

		// with one call we're ready no idea of what the next layout will
		// look like at this point, we can only notify we're ready for
		// all callbacks
		view.removeOnLayoutChangeListener(this);

		setDezoomMax();

		// Listeners fire only after the view is synced at full dezoom, so onReady can rely on
		// viewScreen and baseScreen.
		readyCBMgr.notifyListeners(null);
		return true;
	}

	private void initDezoomMax()
	{
		// init baseScreen with tileModel rect
		baseScreen = new RectF(models.getBaseRect());

		// check if largest image will fill rect base on ratio
		float baseRatio = baseScreen.width()
				/ baseScreen.height();
		float viewRatio = ((float) viewScreen.width())
				/ viewScreen.height();

		// compute the right dezoomMax as view overlap the largest image
		if (baseRatio > viewRatio)
		{
			// fully occupied image width
			dezoomMax = baseScreen.width()
					/ viewScreen.width();
		}
		else
		{
			// fully occupied image height
			dezoomMax = baseScreen.height()
					/ viewScreen.height();
		}
	}

	/**
	 * dezoom to the maximum, center the image and update the view
	 */
	private void setDezoomMax()
	{
		dezoomFactor = dezoomMax;
		// Scale 1 keeps dezoomMax. The center is clamped so the image stays within baseScreen.
		setCenter(getClosestBoundedCenter(1f));

		sync();
	}

	public void zoomOnCenterB(float scaleFactor, PointF newCB)
	{
		// update dezoomFactor
		dezoomFactor /= scaleFactor;
		// move the center
		setCenter(newCB);

		// updates all
		sync();
	}

	/**
	 * move the screen rect by a vector
	 * 
	 * @param vector
	 *            in base screen coordinates
	 */
	public void translate(PointF vector)
	{
		Log.d("DEEP ZOOM TRANSLATE BASE", String.valueOf(vector.x) + " " + vector.y);
		// use translation
		screen.left += vector.x;
		screen.right += vector.x;
		screen.top += vector.y;
		screen.bottom += vector.y;
		// updates all
		sync();
	}

	/**
	 * zoom + translate in base coordinates
	 * 
	 * @param scaleFactor
	 * @param vector
	 */
	public void zoomAndTranslate(float scaleFactor, PointF vector)
	{
		// update dezoomFactor
		dezoomFactor /= scaleFactor;
		// sync keeps left and top and resizes from them, so the zoom is anchored at the top-left
		// corner before the vector is applied.
		translate(vector);
	}

	public void setCenter(PointF newCB)
	{
		screen.offsetTo(newCB.x, newCB.y);
		// offsetTo puts the top-left at newCB, and the shift by half the view size makes newCB the
		// center. With an 800x600 view at dezoom 2, left = x - 800. Set the dezoom before calling.
		screen.offset(-viewScreen.width() / 2.0f * dezoomFactor,
				-viewScreen.height() / 2.0f * dezoomFactor);
	}

	public PointF getCenter()
	{
		return new PointF(screen.centerX(), screen.centerY());
	}

	/**
	 * set dezoom factor
	 * 
	 * @param dezoom
	 */
	public void setDezoomFactor(float dezoom)
	{
		// Does not sync. The screen rect and tiles change only on the next call that syncs.
		dezoomFactor = dezoom;
	}

	/**
	 * if current dezoomFactor is superior to dezoomMax compute the necessary
	 * ScaleFactor to fit the bound
	 * 
	 * @return
	 */
	public float getScaleFactorToFitBounds()
	{
		// Dezoom 10 with a max of 5 returns 2, and scaling by 2 brings it back to 5. Only the
		// upper bound is checked.
		return dezoomFactor > dezoomMax ? dezoomFactor
				/ dezoomMax : 1f;
	}

	/**
	 * force the wanted center to keep the image in bounds
	 * 
	 * @param newCB
	 * @param scaleFactor
	 * @return
	 */
	public PointF getClosestBoundedCenter(PointF newCB, float scaleFactor)
	{
		// On each axis, a screen larger than the image is centered on it. Otherwise it shifts just
		// enough to bring its edge back inside. Base 0..1000 with a 400-wide screen centered at
		// 100 gives left -100 and a center of 200.
		float newDezoom = dezoomFactor / scaleFactor;
		// copy new screen
		RectF screen = new RectF(this.screen);
		// update screen to match dezoom
		screen.right = screen.left + viewScreen.width() * newDezoom;
		screen.bottom = screen.top + viewScreen.height() * newDezoom;

		// center the image around the wanted center
		screen.offset(newCB.x - screen.centerX(), newCB.y
				- screen.centerY());

		// adjust if out of bounds
		float xcb = screen.centerX(); // xCoordinate
		if (screen.width() > baseScreen.width())
			xcb = baseScreen.centerX();
		else if (screen.left < baseScreen.left)
			xcb += baseScreen.left - screen.left;
		else if (screen.right > baseScreen.right)
			xcb += baseScreen.right - screen.right;

		float ycb = screen.centerY(); // yCoordinate
		if (screen.height() > baseScreen.height())
			ycb = baseScreen.centerY();
		else if (screen.top < baseScreen.top)
			ycb += baseScreen.top - screen.top;
		else if (screen.bottom > baseScreen.bottom)
			ycb += baseScreen.bottom - screen.bottom;

		return new PointF(xcb, ycb);
	}

	/**
	 * force the image center to stay in bounds
	 * 
	 * @param scaleFactor
	 * @return
	 */
	public PointF getClosestBoundedCenter(float scaleFactor)
	{
		// Like the overload above, but it keeps the current top-left instead of centering on a
		// point.
		float newDezoom = dezoomFactor / scaleFactor;
		// copy new screen
		RectF screen = new RectF(this.screen);
		// update screen to match dezoom
		screen.right = screen.left + viewScreen.width() * newDezoom;
		screen.bottom = screen.top + viewScreen.height() * newDezoom;

		// adjust if out of bounds

		float xcb = screen.centerX(); // xCoordinate
		if (screen.width() > baseScreen.width())
			xcb = baseScreen.centerX();
		else if (screen.left < baseScreen.left)
			xcb += baseScreen.left - screen.left;
		else if (screen.right > baseScreen.right)
			xcb += baseScreen.right - screen.right;

		float ycb = screen.centerY(); // yCoordinate
		if (screen.height() > baseScreen.height())
			ycb = baseScreen.centerY();
		else if (screen.top < baseScreen.top)
			ycb += baseScreen.top - screen.top;
		else if (screen.bottom > baseScreen.bottom)
			ycb += baseScreen.bottom - screen.bottom;

		return new PointF(xcb, ycb);
	}

	/**
	 * to know a view coordinates vector translation in base
	 * 
	 * @param vector
	 * @return
	 */
	public PointF getVectorInBase(PointF vector)
	{
		// A 10 px drag at dezoom 3 is 30 base units.
		return new PointF(vector.x * dezoomFactor, vector.y * dezoomFactor);
	}

	/**
	 * get current dezoom factor
	 * 
	 * @return
	 */
	public float getDezoomFactor()
	{
		return dezoomFactor;
	}

	/**
	 * get dezoom factor bound max
	 * 
	 * @return
	 */
	public float getDezoomMax()
	{
		return dezoomMax;
	}

	/**
	 * to get the View Rect in view coordinates
	 * 
	 * @return
	 * 
	 */
	public Rect getViewScreen()
	{
		return viewScreen;
	}

	/**
	 * to get the Base Rect
	 * 
	 * @return
	 */
	public RectF getBaseScreen()
	{
		return baseScreen;
	}

	/**
	 * converts a point from view to base coordinates
	 * 
	 * @param inView
	 *            (x,y) in view coordinates
	 * @return (x,y) in base coordinates
	 */
	public PointF getBaseCoordinates(PointF inView)
	{
		return new PointF(screen.left + inView.x
				* dezoomFactor, screen.top
				+ inView.y * dezoomFactor);
	}

	private void updateTileImageLevel()
	{
		// prev ends as the largest level not above the dezoom (else the first level), and next as
		// the smallest level above it (else the last level).
		int prev = tileLevels.first();
		int next = tileLevels.last();

		Iterator<Integer> tilIt = tileLevels.iterator();
		while (tilIt.hasNext())
		{
			next = tilIt.next();
			if (dezoomFactor < next)
				break;
			prev = next;
		}

		// Keeps the lower level until the dezoom reaches 1.5 times it, so small zoom changes do
		// not switch levels back and forth.
		if (prev * MAX_ONTILE_DEZOOM > dezoomFactor)
		{
			curTImgLevel = prev;
			upTImgLevel = next;
		}
		else
		{
			curTImgLevel = next;
			if (tilIt.hasNext())
				upTImgLevel = tilIt.next();
			else
				// beyond max
				upTImgLevel = next;
		}
	}

	/**
	 * recompute drawing rect to fit screen and update Tile list
	 */
	private void sync()
	{
		// 1- update other screen rectangles
		screen.right = screen.left + viewScreen.width()
				* dezoomFactor;
		screen.bottom = screen.top + viewScreen.height()
				* dezoomFactor;

		// 2- update image to show depending on dezoom
		updateTileImageLevel();

		// 3- update tile drawing rectangles and
		// collection of drawn tile
		Set<Tile> tiles = new HashSet<Tile>();

		// upper tile
		tiles.addAll(upperTiles);

		// current tile level
		if (curTImgLevel != tileLevels.last())
		{
			tiles.addAll(models.get(curTImgLevel).getTilesInScreen(screen));
		}

		// superior tile
		if (upTImgLevel != curTImgLevel
				&& upTImgLevel != tileLevels.last())
		{
			tiles.addAll(models.get(upTImgLevel).getTilesInScreen(screen));
		}

		// update drawing rectangle to be in screen coordinates
		for (Tile tile : tiles)
		{
			// Tile rects are converted to view coordinates from the current screen and dezoom.
			tile.updateDrawingRect(screen, dezoomFactor);
		}

		view.set(tiles);
	}

	/**
	 * interface to define to know when base rect is set
	 * 
	 */
	public interface Ready
	{
		void onReady();
	}

	private class ReadyCallBackManager extends CallBackManager<Ready, Void>
	{
		@Override
		public boolean notifyListener(Ready listener, Void parameters)
		{
			listener.onReady();
			return true;
		}

		@Override
		protected Void getLastValidEvent()
		{
			return null;
		}
	}
}
