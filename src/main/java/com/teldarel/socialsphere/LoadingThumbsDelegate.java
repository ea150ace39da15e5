/*
 * Callback for one decoded tile bitmap and its position in the input list.
 */
package com.teldarel.socialsphere;

import android.graphics.Bitmap;

public interface LoadingThumbsDelegate {

	public void finishedProcessingTile(Bitmap tile, int index);
}
