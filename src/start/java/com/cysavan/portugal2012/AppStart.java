/*
 * Drives the whole app under Robolectric as a phone would: it binds the wallpaper service and
 * attaches an engine, launches the slideshow activity, and opens the deep zoom activity on a
 * pyramid copied to external storage, with every Log call printed. Time passes only inside run,
 * which advances the main looper, so each animation or timer between those calls moves only there.
 * The static helpers attachWallpaper, putPyramidOnExternalStorage, run and touch are also called
 * by the tests in the other packages.
 */
package com.cysavan.portugal2012;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ImageReader;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cysavan.deepzoom.DeepZoomActivity;
import com.cysavan.deepzoom.SlideShowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start (README): Robolectric plays Android and does what a phone would with the app's three
 * entry points, printing Android's log. Run by "mvn -q test -Pstart", not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Binds the wallpaper service and attaches an engine at the desired size, as the system does. */
    public static WallPaperService.DeepZoomEngine attachWallpaper(int width, int height) throws Exception {
        // Robolectric creates the service and calls its onCreate; onBind with the wallpaper
        // service action returns the binder that attach is then called on.
        WallPaperService service = Robolectric.setupService(WallPaperService.class);
        IWallpaperService binder = IWallpaperService.Stub.asInterface(
                service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
        // A one-element array lets the anonymous connection hand the engine out of attachEngine;
        // it stays null until that callback runs.
        IWallpaperEngine[] attached = new IWallpaperEngine[1];
        // Of the connection callbacks, only attachEngine does anything; setWallpaper returns null
        // and the others are empty.
        binder.attach(new IWallpaperConnection.Stub() {
            public void attachEngine(IWallpaperEngine engine, int displayId) { attached[0] = engine; }
            public void engineShown(IWallpaperEngine engine) { }
            public ParcelFileDescriptor setWallpaper(String name) { return null; }
            public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) { }
            public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) { }
        }, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false, width, height, new Rect(),
                Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
        // Runs the messages already due on the main looper before attached[0] is read, so the
        // attach has been handled and attachEngine called.
        run(0);
        // The engine handed to attachEngine is a wrapper; its private field mEngine holds the
        // app's DeepZoomEngine and is read by reflection.
        WallPaperService.DeepZoomEngine engine = ReflectionHelpers.getField(attached[0], "mEngine");
        // Stands in for the surface that Android gives an attached wallpaper; under Robolectric it keeps no pixels.
        ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
        // Gives the engine's surface holder the reader's surface, so the engine has a surface to
        // draw on.
        engine.getSurfaceHolder().getSurface().transferFrom(reader.getSurface());
        return engine;
    }

    /** Copies an asset pyramid where a user puts one: external storage, Compositions/name/. */
    public static void putPyramidOnExternalStorage(String name) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The copy mirrors the asset layout name/level/tile as Compositions/name/level/tile;
        // mkdirs on the first level also creates the root.
        File root = new File(Environment.getExternalStorageDirectory(), "Compositions/" + name);
        for (String level : ctx.getAssets().list(name)) {
            new File(root, level).mkdirs();
            for (String tile : ctx.getAssets().list(name + "/" + level)) {
                try (InputStream in = ctx.getAssets().open(name + "/" + level + "/" + tile)) {
                    // Files.copy without a replace option throws if the tile already exists, so
                    // this runs once per fresh external storage.
                    Files.copy(in, new File(root, level + "/" + tile).toPath());
                }
            }
        }
    }

    /**
     * Moves the main looper's clock forward by ms and runs each message due by then; with 0 only
     * the messages already due run.
     */
    public static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void touch(WallPaperService.DeepZoomEngine engine, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both now, with meta state 0,
        // sent straight to the engine rather than through a view.
        engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void start() throws Exception {
        // From here on, Robolectric's Log shadow writes each log line to standard output.
        ShadowLog.stream = System.out;

        Log.i("AppStart", "wallpaper: attach at 480x800, show, one zoom cycle, a tap, a drag");
        WallPaperService.DeepZoomEngine engine = attachWallpaper(480, 800);
        engine.onVisibilityChanged(true);
        // 2 * (4096 + 3300) = 14792 ms of looper time, the zoom cycle the log line announces.
        run(2 * (4096 + 3300));
        // A tap: down and up at the same point, with no looper time between them.
        touch(engine, MotionEvent.ACTION_DOWN, 120, 300);
        touch(engine, MotionEvent.ACTION_UP, 120, 300);
        run(3300);
        // A drag from (240, 400) to (200, 350) in a single move.
        touch(engine, MotionEvent.ACTION_DOWN, 240, 400);
        touch(engine, MotionEvent.ACTION_MOVE, 200, 350);
        touch(engine, MotionEvent.ACTION_UP, 200, 350);
        engine.onVisibilityChanged(false);

        Log.i("AppStart", "slideshow: launch, zoom in and back out, click");
        // setup takes the activity through create, start and resume and makes it visible.
        SlideShowActivity slideShow = Robolectric.buildActivity(SlideShowActivity.class).setup().get();
        // 6300 + 5120 + 6300 = 17720 ms for the zoom in and back out that the log line announces.
        run(6300 + 5120 + 6300);
        ((ViewGroup) slideShow.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Log.i("AppStart", "slideshow finishing: " + slideShow.isFinishing());

        Log.i("AppStart", "deep zoom screen: a pyramid under Compositions/gateau/, zoom in, zoom out");
        // The pyramid has to be on storage before the activity is built, because the activity
        // reads it from there.
        putPyramidOnExternalStorage("gateau");
        DeepZoomActivity deepZoom = Robolectric.buildActivity(DeepZoomActivity.class).setup().get();
        // As DeepZoomActivityTest checks, this click halves the dezoom factor and the one below
        // brings it back; 1000 ms lets each animation end.
        deepZoom.findViewById(R.color.stronger_grey).performClick();
        run(1000);
        deepZoom.findViewById(R.color.zoom_out).performClick();
        run(1000);
        Log.i("AppStart", "done");
    }
}
