/*
 * Runnable for a worker thread. It decodes the stored image bytes under a size limit, then hands
 * the bitmap to the view holder on the activity's UI thread.
 */
package com.teldarel.socialsphere;

import android.app.Activity;
import android.graphics.Bitmap;

public class DecodeProfileImageThread implements Runnable {
	
	final ProfileImageViewHolder viewHolder;
	
	byte[] data;
	Activity activity;
	int imageMaxSize;
	
	public DecodeProfileImageThread(Activity activity, byte[] data, ProfileImageViewHolder viewHolder, int imageMaxSize){
		this.activity = activity;
		this.data = data;
		this.viewHolder = viewHolder;
		this.imageMaxSize = imageMaxSize;
	}
	
	@Override
	public void run() {
		final Bitmap image = BitmapUtils.decodeByteStream(data, imageMaxSize);
		
    	// Only the UI thread may touch views, so setProfileImage is posted through runOnUiThread
    	// rather than called here.
    	activity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			viewHolder.setProfileImage(image);
    		}
    	});
	}
}
