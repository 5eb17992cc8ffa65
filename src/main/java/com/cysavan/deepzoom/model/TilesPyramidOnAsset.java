/*
 * Builds a tile pyramid from one asset folder: each direct entry named only by digits becomes a
 * level, read as a TiledImageOnAsset with its path and level number, and the base rectangle is
 * taken from the lowest level.
 */
package com.cysavan.deepzoom.model;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TilesPyramidOnAsset extends TilesPyramid {
    private Context ctx;
    private String name;

    public TilesPyramidOnAsset(Context ctx, String name) {
        this.ctx = ctx;
        this.name = name;
        // init runs here, after ctx and name are set, because it reads both.
        init();
        Log.d("tag", this.getBaseRect().toString());
    }

    protected void init() {
        availableLevels = new TreeMap<Integer, TiledImage>();
        // matches needs the whole name to be digits, so "12" is a level and "12a" is not.
        Pattern tilesDirPattern = Pattern.compile("\\d+");
        String[] list = null;
        try {
            list = ctx.getAssets().list(name);
        } catch (IOException e) {
        }
        for (String dir : list) {
            Matcher tileDirM = tilesDirPattern.matcher(dir);
            if (tileDirM.matches()) {
                int level = Integer.parseInt(dir);
                Log.d("Tile Pyramid " + name, dir);
                availableLevels.put(level, new TiledImageOnAsset(ctx, name
                        + "/" + dir, level));
            }
        }
        // TreeMap orders its keys, so firstKey is the smallest level; with no digit-named entry it
        // throws NoSuchElementException.
        int firstKey = availableLevels.firstKey();
        baseRect = availableLevels.get(firstKey).getRect();
    }
}
