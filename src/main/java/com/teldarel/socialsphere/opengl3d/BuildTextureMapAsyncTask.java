/*
 * Prepares the texture atlas pages for a sphere off the UI thread and hands them to the activity,
 * which rebuilds its sphere from them. The pages are built fresh when the sphere has more than 64
 * tiles or when there are highlighted tiles; otherwise they are loaded from storage. The activity
 * and the highlight list are held through weak references, and both doInBackground and
 * onPostExecute check that the activity still exists and is active before using it.
 */
package com.teldarel.socialsphere.opengl3d;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.Tile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BuildTextureMapAsyncTask extends AsyncTask<Sphere, Void, ArrayList<Bitmap>>{
	
	protected WeakReference<SphereViewOpenglES20Activity> activity;
	protected WeakReference<ArrayList<String>> highlightedTiles;
	
	public BuildTextureMapAsyncTask(SphereViewOpenglES20Activity theActivity, ArrayList<String> theHighlightedTiles) {
	    
	    this.activity = new WeakReference<SphereViewOpenglES20Activity>(theActivity);
	    if (theHighlightedTiles != null) {
			this.highlightedTiles = new WeakReference<ArrayList<String>>(theHighlightedTiles);
	    }
	}
	
	protected ArrayList<Bitmap> doInBackground(Sphere... params) {
		
		ArrayList<Bitmap> atlasPages = null;
		
		// Only the first Sphere argument is used; execute must be given at least one.
		Sphere s = params[0];
		
		if (this.activity.get() !=null && this.activity.get().isActive()) {
			Log.d("msg","BuildTextureMapAsyncTask::doInBackground begin");
			
			// The highlighted list is optional: the reference field stays null when none was
			// passed, and an empty list counts as no highlights.
			if (s.getNumOfTiles() > 64 || (highlightedTiles != null && highlightedTiles.get() != null && highlightedTiles.get().size() != 0)) {
				
				TextureMapBuilder tmBuilder = new TextureMapBuilder();
				
				// Above 64 images only the tiles whose indexes the activity reports as current go
				// into the atlas, and highlights are not passed on.
				if (s.getNumImages() > 64) { 
					
					ArrayList<Tile> allTiles = s.getTiles();
					ArrayList<Tile> tiles = new ArrayList<Tile>();
					
					ArrayList<Integer> currentTiles = this.activity.get().getCurrentTiles();
					this.activity.get().getWaitingTiles();
					
					for (int i = 0; i < currentTiles.size(); i++) {
						int index = currentTiles.get(i).intValue();
						tiles.add(allTiles.get(index));
					}
					
					atlasPages = tmBuilder.buildTextureMap(s, tiles, this.activity.get(), null, null);
				} else {
					ArrayList<String> highTiles = null;
					if( this.highlightedTiles != null)
						highTiles = this.highlightedTiles.get();
					atlasPages = tmBuilder.buildTextureMap(s, s.getTiles(), this.activity.get(), highTiles, null);
				}
			} else {
				atlasPages = s.getTextureAtlasPagesFromStorage(this.activity.get());
			}
			
			Log.d("msg","BuildTextureMapAsyncTask::doInBackground end");
		}
	    
		// Null when the activity was gone or inactive at the start, which makes onPostExecute do
		// nothing.
		return atlasPages;
	}
	
	protected void onPostExecute(ArrayList<Bitmap> atlasPages) {
		
		if ( atlasPages != null ) {
			Log.d("msg", "BuildTextureMapAsyncTask::onPostExecute begin " + atlasPages.size());
			
			// onPostExecute runs on the UI thread after the background work, and the activity may
			// have been destroyed or paused in between, so it is checked again.
			if (this.activity.get() != null && this.activity.get().isActive()) {
				this.activity.get().recreateSphere(atlasPages);
			}
			Log.d("msg","BuildTextureMapAsyncTask::onPostExecute end");
		}
	}
}
