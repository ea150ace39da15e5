/*
 * Callback interface through which a finished task hands back a Bitmap.
 */
package com.teldarel.socialsphere;

import android.graphics.Bitmap;

public interface AsyncResponse {
	void processFinish(Bitmap bitmap);
}
