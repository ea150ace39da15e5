/*
 * Decodes each path in a list under a size limit of 134 and substitutes a placeholder for any path
 * that gives null. Each bitmap goes to the delegate as soon as it is ready, tagged with its index.
 * Nothing is collected: doInBackground returns null and onPostExecute does nothing.
 */
package com.teldarel.socialsphere;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoadingThumbsFromDiskAsyncTask extends AsyncTask<ArrayList<String>, Void, ArrayList<Bitmap>> {

	//properties
	private final WeakReference<LoadingThumbsDelegate> delegate;
	/**
	 * Used only to load the placeholder resource.
	 */
	private final Context context;

	//methods
	public LoadingThumbsFromDiskAsyncTask(LoadingThumbsDelegate _delegate, Context _context){
		delegate = new WeakReference<LoadingThumbsDelegate>(_delegate);
		context = _context;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected ArrayList<Bitmap> doInBackground(ArrayList<String>... params) {

		ArrayList<String> tilesPaths = params[0];
		// Advances once per path, so the third path is reported with index 2.
		int tileIndex = 0;
		
		for(String path : tilesPaths){
			Bitmap tile = BitmapUtils.decodeFile(path, 134);
			if(tile == null){
				Log.d("msg", "Oooops, tile is null[3]");
				tile = BitmapFactory.decodeResource(context.getResources(), R.drawable.nopicture);
			}
			
            final LoadingThumbsDelegate realDelegate = delegate.get();
           // Called on the background thread, not the UI thread; a delegate that has been
           // collected gives null here and is skipped.
           if(realDelegate != null)
               realDelegate.finishedProcessingTile(tile, tileIndex);
           
			tileIndex ++;
			System.gc();
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(ArrayList<Bitmap> tiles) {
	}
}
