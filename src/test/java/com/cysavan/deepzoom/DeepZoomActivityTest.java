package com.cysavan.deepzoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.cysavan.deepzoom.UI.DeepZoomView;
import com.cysavan.deepzoom.UI.TiledImageBaseController;
import com.cysavan.deepzoom.UI.TiledImageView;
import com.cysavan.portugal2012.R;
import com.cysavan.portugal2012.WallPaperServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeepZoomActivityTest {

    /** Copies an asset pyramid where a user puts one: external storage, Compositions/name/. */
    static void putPyramidOnExternalStorage(String name) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File root = new File(Environment.getExternalStorageDirectory(), "Compositions/" + name);
        for (String level : ctx.getAssets().list(name)) {
            new File(root, level).mkdirs();
            for (String tile : ctx.getAssets().list(name + "/" + level)) {
                try (InputStream in = ctx.getAssets().open(name + "/" + level + "/" + tile)) {
                    Files.copy(in, new File(root, level + "/" + tile).toPath());
                }
            }
        }
    }

    @Test
    public void showsThePyramidOnExternalStorageAndItsButtonsZoom() throws Exception {
        putPyramidOnExternalStorage("gateau");
        DeepZoomActivity activity = Robolectric.buildActivity(DeepZoomActivity.class).setup().get();
        DeepZoomView zoomView = activity.findViewById(R.color.dark_grey);
        TiledImageView view = (TiledImageView) zoomView.getChildAt(0);
        assertNotEquals(WallPaperServiceTest.BACKGROUND, WallPaperServiceTest.frame(view,
                view.getWidth(), view.getHeight()).getPixel(view.getWidth() / 2, view.getHeight() / 2));

        TiledImageBaseController base = ((com.cysavan.deepzoom.UI.TiledImageController)
                ReflectionHelpers.getField(zoomView, "tiCtr")).getBaseController();
        float whole = base.getDezoomFactor();
        activity.findViewById(R.color.stronger_grey).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(whole / 2, base.getDezoomFactor(), 1e-3);
        activity.findViewById(2131034116).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(whole, base.getDezoomFactor(), 1e-3);
    }
}
