/*
 * Builds one bitmap per path for a tile atlas on a background thread. Before execute, the types,
 * ids, orientations and context must be set; the lists are read in parallel with the paths list by
 * index and must be at least as long. Pictures are decoded under a limit of 256, videos get their
 * MediaStore mini thumbnail by id, and failures get a placeholder. Every tile is flipped top to
 * bottom and then rotated by its orientation. The list goes to the delegate on the UI thread
 * unless the task was cancelled.
 */
package com.teldarel.socialsphere;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.teldarel.socialsphere.db.TileType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoadingTilesFromDiskAsyncTask extends AsyncTask<ArrayList<String>, Void, ArrayList<Bitmap>> {

	//properties
	private final WeakReference<LoadingTilesDelegate> delegate;
	protected ArrayList<Integer> picsOrientations;
	/**
	 * Read only for tiles that are not pictures, as the video id for the thumbnail lookup.
	 */
	protected ArrayList<Integer> picsIds;
	protected ArrayList<TileType> picsTypes;
	protected Context context;

	//methods
	public LoadingTilesFromDiskAsyncTask(LoadingTilesDelegate delegate){
		this.delegate = new WeakReference<LoadingTilesDelegate>(delegate);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected ArrayList<Bitmap> doInBackground(ArrayList<String>... params) {

		ArrayList<String> tilesPaths = params[0];
		ArrayList<Bitmap> atlasTiles = new ArrayList<Bitmap>();
		int tileIndex = 0;
		
		for(String path : tilesPaths){
			TileType tileType = picsTypes.get(tileIndex);
			Bitmap tile;
			if(tileType == TileType.TILE_TYPE_PICTURE){
				tile = BitmapUtils.decodeFile(path, 256);
			}
			else{
				int videoId = picsIds.get(tileIndex);
				// The mini thumbnail comes from the content resolver by video id; a missing one
				// gives null and is replaced below.
				tile = MediaStore.Video.Thumbnails.getThumbnail(
				          context.getContentResolver(), videoId,
				          MediaStore.Video.Thumbnails.MINI_KIND, 
				          null);
			}
			if(tile == null){
				// A file that cannot be decoded, or a video without a thumbnail, gets a placeholder,
				// so each index still gets a bitmap.
				tile = BitmapFactory.decodeResource(context.getResources(), R.drawable.nopicture);
			}
			
			Bitmap rotatedBitmap = null;
			Matrix matrix = new Matrix();
			// A scale of -1 on y mirrors the tile across its horizontal axis, turning the top row
			// into the bottom row; the copy is made unfiltered.
			matrix.preScale(1.0f, -1.0f);
			rotatedBitmap = Bitmap.createBitmap(tile, 0, 0, tile.getWidth(), tile.getHeight(), matrix, false);
			// The source is freed as soon as the flipped copy exists; this includes the
			// placeholder.
			tile.recycle();
			tile = null;
			
			//Add orientation if it exists
			int orientation = picsOrientations.get(tileIndex);
			if(orientation != 0){
				Matrix matrix1 = new Matrix();
				// A negative angle turns the tile counterclockwise, so an orientation of 90
				// becomes a quarter turn to the left, with width and height swapped. The rotated
				// copy is filtered and the flipped one freed.
				matrix1.postRotate(- orientation);
				tile = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), matrix1, true);
				rotatedBitmap.recycle();
				rotatedBitmap = tile;
			}
			// Both branches leave the final bitmap in rotatedBitmap.
			tile = rotatedBitmap;
			
			atlasTiles.add(tile);
			tileIndex ++;
			System.gc();
		}
		
		return atlasTiles;
	}

	@Override
	protected void onPostExecute(ArrayList<Bitmap> tiles) {
		// A delegate that has been collected gives null here and is skipped.
		LoadingTilesDelegate realDelegate = delegate.get();
		if(realDelegate != null && !this.isCancelled()){
			realDelegate.finishedProcessingTiles(tiles);
		}
	}
	
	public void setPicturesOrientations(ArrayList<Integer> orientations){
		picsOrientations = orientations;
	}
	
	public void setPicturesIds(ArrayList<Integer> ids){
		picsIds = ids;
	}
	
	public void setPicturesTypes(ArrayList<TileType> types){
		picsTypes = types;
	}
	
	public void setContext(Context _context){
		context = _context;
	}
}
