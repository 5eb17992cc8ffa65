/*
 * Builds a tile pyramid from the subdirectories of a storage folder whose names are all digits,
 * one TiledImageOnSd per level, and takes the base rectangle from the lowest level number.
 */
package com.cysavan.deepzoom.model;

import android.util.Log;

import java.io.File;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TilesPyramidOnSD extends TilesPyramid {

    
	private File rootDir;

    public TilesPyramidOnSD(File rootDir){
        this.rootDir = rootDir;
        init();
        Log.d("tag", this.getBaseRect().toString());
    }
    protected  void init(){
    	availableLevels = new TreeMap<Integer,TiledImage>();
    	Pattern tilesDirPattern = Pattern.compile("\\d+");
        
        // Plain files are skipped even when their names are digits.
        for (File dir: rootDir.listFiles()){
            if (dir.isDirectory())
            {
                Matcher tileDirM = tilesDirPattern.matcher(dir.getName());
                if(tileDirM.matches()){
                    int level = Integer.parseInt(dir.getName());
                	availableLevels.put(level, new TiledImageOnSd(dir));
                }
            }
        }            
        // Smallest key, so levels 0, 8 and 12 give the rectangle of level 0; an empty map throws
        // here.
        int firstKey = availableLevels.firstKey();
        baseRect =availableLevels.get(firstKey).getRect();      
         
    }
}
