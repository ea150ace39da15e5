/*
 * Callback for the full list of tile bitmaps, in input order.
 */
package com.teldarel.socialsphere;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface LoadingTilesDelegate {

	public void finishedProcessingTiles(ArrayList<Bitmap> tiles);
}
