/*
 * Maps integer level numbers to tiled images in a sorted map and keeps a base rectangle;
 * subclasses must fill both in init, after which the getters read them.
 */
package com.cysavan.deepzoom.model;

import android.graphics.Rect;

import java.util.Set;
import java.util.SortedMap;

public abstract class TilesPyramid  {
    
    protected SortedMap<Integer,TiledImage> availableLevels;
    protected Rect baseRect;
    abstract protected  void init();

    public Set<Integer> getAvailableLevelIds(){
        return availableLevels.keySet();
    }
    public TiledImage get(int imgLevel){
        return availableLevels.get(imgLevel);
    }
    public Rect getBaseRect(){
        return baseRect;
    }    
}
