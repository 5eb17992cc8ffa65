/*
 * Lists the two places tile files can be read from.
 */
package com.cysavan.deepzoom.model;

public enum TileSource {
	TILE_ON_SD, TILE_ON_ASSET
}
