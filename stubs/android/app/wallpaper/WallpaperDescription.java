/*
 * Stand-in: an empty class named after Android's later android.app.wallpaper.WallpaperDescription,
 * which Robolectric's WallpaperManager shadow names and android-all 15 lacks. It is on the test
 * class path only, so that a wallpaper engine can be attached under Robolectric on SDK 35.
 */
package android.app.wallpaper;

public class WallpaperDescription {
}
