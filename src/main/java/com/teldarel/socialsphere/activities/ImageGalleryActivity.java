/*
 * Lets the user pick images from the device's external media store in a grid and returns the
 * chosen paths, ids and orientations to the caller as an activity result. A CursorLoader queries
 * the media store, and onLoadFinished sizes parallel arrays and starts OpenImagesTask, which
 * copies each row into them on a background thread while loadedCount grows and the grid is
 * refreshed in batches. ImageAdapter shows only the rows copied so far and hands each cell to
 * loadBitmap. That method starts a BitmapWorkerTask per cell and tags the cell with an
 * AsyncDrawable, so results for recycled cells are dropped. Taps toggle selection under per-sphere
 * limits, and the Done menu item builds the result.
 */
package com.teldarel.socialsphere.activities;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.DownloadProgressBar;
import com.teldarel.socialsphere.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Serves as the callbacks for a single loader, id 0, so the media cursor's lifecycle follows this
 * activity.
 */
public class ImageGalleryActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{
	
	/**
	 * Row count of the current cursor; the four arrays below are sized to it and indexed by cursor
	 * position, so entry i in each describes the same image.
	 */
	private int count;
	private String[] arrPath;
	/**
	 * Selection flag per cursor position, toggled by taps and read by getView and doneTapped.
	 */
	private boolean[] thumbnailsselection;
	private Integer[] imagesIds;
	private int[] orientations;
	
    /**
     * Changes only together with a flip in thumbnailsselection, so it matches the number of set
     * flags this session.
     */
    private int currNumSelectedPics; // in an event sphere only one image can
                                     // be added at once. Otherwise there can be
                                     // a maximum of 32 images selected.
    private int currNumPics = -1; // Keep track of the current number of pics
                                  // loaded to facilitate the application logic.

    private DownloadProgressBar progressBar;
    protected boolean finishedLoadingImages;
	
    /**
     * Cursor delivered by the loader; read on a background thread by OpenImagesTask and cleared in
     * onLoaderReset.
     */
    protected Cursor imageCursor;
	private ImageAdapter imageAdapter;
	
	/**
	 * Rows copied into the arrays so far; it is bumped only after a row's entries are written, and
	 * the adapter reports it as its count so cells cover filled positions.
	 */
	private int loadedCount;
	
	/**
	 * Shown in each cell while its thumbnail decodes; recycled in onStop.
	 */
	private Bitmap mPlaceHolderBitmap;
	/**
	 * Last toast shown, kept so onStop can cancel it.
	 */
	private Toast toast;
		
	
	/**
	 * Cached child views of one grid cell, stored as the cell's tag so reused cells skip
	 * findViewById.
	 */
	class ViewHolder {
        ImageView imageView;
        int id; // position index for this view
        ImageView checkView;
    }
	
	public DownloadProgressBar getProgressBar(){
		return progressBar;
	}
	
	public Cursor getImageCursor(){
		return imageCursor;
	}
	public void setImageCursor(Cursor c){
		imageCursor = c;
	}
	public int getOrientation(int position){
		return orientations[position];
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("msg", "ImageGallery::onCreate");
		setContentView(R.layout.image_gallery);
		
		// Without this extra currNumPics stays -1, so the event-sphere check counts only this
		// session's picks and the 32-picture cap is off.
		if (getIntent().hasExtra("currNumPics")) {
            currNumPics = getIntent().getIntExtra("currNumPics", 0);
            Log.d("msg", "Curr num of pictures is " + currNumPics);
        }
		// Captured by the tap listener; when true the one-picture event-sphere rule is skipped.
		boolean isNewAlbum = getIntent().getBooleanExtra("isNewAlbum", false);
		Log.d("msg", "isnewalbym " + isNewAlbum);
		
		// Shown and hidden by OpenImagesTask around its copy loop.
		progressBar = DownloadProgressBar.instantiateFromView(findViewById(android.R.id.content), true);
		
		GridView imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
		imageAdapter = new ImageAdapter();
		imagegrid.setAdapter(imageAdapter);
		// The selection state the code relies on is kept in thumbnailsselection, not in the grid's
		// checked items.
		imagegrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
		
		mPlaceHolderBitmap = BitmapFactory.decodeResource(getResources(), R.id.done_record_voice);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		// Gives the anonymous listener a context for its toasts.
		final ImageGalleryActivity activity = this;
		
		imagegrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Log.d("msg", "Image selected Pos: " + position + " ID: " + id);
				
				// Limits apply only when the tap would select; deselecting always goes through.
				final boolean willSelect = !thumbnailsselection[position];
				
				if (willSelect) {

					// Pictures the caller already has count toward the limit; the -1 sentinel is
					// ignored.
					int selectedPicCount = currNumSelectedPics;
					if (currNumPics > 0) {
						selectedPicCount += currNumPics;
					}

					// In an event sphere that is not a new album, a pick is refused once anything
					// is counted. Example: currNumPics -1 with one image selected gives 0 + 1 = 1
					// > 0, so a second is refused; currNumPics 0 and nothing selected gives 0, so
					// the first is allowed.
					if (AppSingleton.getSingleton().getSphereDataObject() != null && 
							AppSingleton.getSingleton().getSphereDataObject().isEventSphere() &&
							selectedPicCount > 0 && !isNewAlbum) {
						toast = Toast.makeText(activity, "You can add just one pic at once", Toast.LENGTH_SHORT);
						toast.show();
						return;
					}
					// Example: currNumPics 30 with 2 selected gives 32 >= 32, so a third is
					// refused; at most 32 minus currNumPics images can be picked.
					if (currNumPics >= 0 && currNumPics + currNumSelectedPics >= 32) {
						toast = Toast.makeText(activity, "At album creation you can only add up to 32 pictures. You can add more later through the 'Add' button", Toast.LENGTH_LONG);
						toast.show();
						return;
					}
				}

				// Flag and counter change only after the checks pass, keeping them in step.
				thumbnailsselection[position] = !thumbnailsselection[position];

				if (willSelect) {
					currNumSelectedPics++;
				} else {
					currNumSelectedPics--;
				}

				// Updates the tapped cell directly; getView restores the same state from the array
				// when the cell is redrawn.
				ImageView checkImgView = (ImageView) ((FrameLayout) view).findViewById(R.id.thumbImageCheck);
				if (thumbnailsselection[position]) {
					checkImgView.setVisibility(View.VISIBLE);
				} else {
					checkImgView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Log.d("msg", "ImageGallery::onResume");
		
		finishedLoadingImages = false;
		
		// The first call creates loader 0 through onCreateLoader, later calls reuse it; results
		// arrive in onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
		if(toast != null){
			toast.cancel();
		}
		
		// Frees the placeholder bitmap when the activity is no longer visible.
		recycleAll();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.d("msg", "ImageGaleryActivity::onDestroy");
	}
	public void setFinishedLoadingImages(){
		finishedLoadingImages = false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("dsad", "ImageGalleryActivity::onCreateOptionsMenu");
		//Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actionbar_imagegallery, menu);
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
    	boolean handled = true;
		if(item.getItemId() == R.id.action_imagegallery_done){
			Log.d("msg", "Done tapped");
			doneTapped();
		}else if (item.getItemId() == android.R.id.home) {
 
            Log.d("msg", "Yes");
            // To handle when the "Up" button in the action bar is pressed
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 
                                          KeyEvent.KEYCODE_BACK));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 
                                          KeyEvent.KEYCODE_BACK));
        } else{
        	handled = false;
        }
        
        return handled;
    }
    
    
	@Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
		Log.d("msg", "ImageGalleryActivity::onCreateLoader");
		// Path, id and orientation columns, newest modification first, so position 0 is the most
		// recently modified image.
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION };
        CursorLoader cursorLoader = new CursorLoader(
                this, 							//context
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 	//uri
                projection,								//projection 
                null,									//selection,
                null,									//selectionArgs,
                MediaStore.Images.Media.DATE_MODIFIED + " desc"//sortOrder
                );
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	Log.d("msg", "ImageGalleryActivity::onLoadFinished " + cursor.getCount());
    	// Stored before the count check so getView and OpenImagesTask read this cursor.
    	imageCursor = cursor;
    	
    	// With an empty cursor no arrays are built and no task starts; doneTapped copes with a
    	// null selection array.
    	if(cursor.getCount() > 0){
	    	cursor.moveToFirst();
	    	
	    	count = imageCursor.getCount();
	    	
	    	// Reset so the grid shrinks to nothing until the new task refills rows.
	    	loadedCount = 0;
	    	arrPath = new String[count];
			imagesIds = new Integer[count];
			orientations = new int[count];
			thumbnailsselection = new boolean[count];
			
			for (int i = 0; i < count; i++) { 
				thumbnailsselection[i] = false;
		    } 
			// The task gets only a weak reference, so it can stop once the activity is collected.
			new OpenImagesTask().execute(new OpenImagesTaskParams(this));
    	}
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    	imageCursor = null;
    }
    
    //==================================================================================================================
    protected void doneTapped() {
		
        // No loaded rows give a length of 0, so the loop is skipped and the toast asks for a
        // selection.
        final int len = thumbnailsselection != null ? thumbnailsselection.length : 0;
        Log.d("msg", "Selection length: " + len);
        final ArrayList<String> selectedImages = new ArrayList<String>();
        final ArrayList<Integer> selectedImagesIds = new ArrayList<Integer>();
        final ArrayList<Integer> selectedOrientations = new ArrayList<Integer>();
        // The three lists are filled in the same order, so index k in each refers to the same
        // image.
        for (int i = 0; i < len; i++) {
            if (thumbnailsselection[i]) {
                selectedImages.add(arrPath[i]);
                selectedImagesIds.add(imagesIds[i]);
                selectedOrientations.add(orientations[i]);
            }
        }

        if (selectedImages.size() > 0) {
            Intent resultIntent = new Intent();
            resultIntent.putStringArrayListExtra("SelectedImagesPaths", selectedImages);
            resultIntent.putIntegerArrayListExtra("SelectedImagesIds", selectedImagesIds);
            resultIntent.putIntegerArrayListExtra("SelectedOrientations", selectedOrientations);
            // The caller receives RESULT_OK with the three aligned lists as extras.
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            toast = Toast.makeText(getApplicationContext(),
                            "Please select at least one image", Toast.LENGTH_LONG);
            toast.show();
        }

    }
    
    protected void incrementLoadedCount(){
    	loadedCount++;
    }
  //==================================================================================================================
  //  Classes   
  //==================================================================================================================
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            // Reports copied rows, not the cursor's count, so the grid grows as OpenImagesTask
            // advances.
            return ImageGalleryActivity.this.loadedCount;
        }

        /**
         * Item and id are both the position, matching how selection is keyed.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new cell is inflated only when no recycled one is offered.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.galleryitem, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.thumbImage);
                holder.checkView = (ImageView) convertView.findViewById(R.id.thumbImageCheck);

                convertView.setTag(holder);
            }
            else {
                // Get the ViewHolder back to get fast access to the ImageViews.
                holder = (ViewHolder) convertView.getTag();
                }
            
            try {
            	if(imageCursor != null){
                    // The id comes from the row OpenImagesTask already read, not from the shared
                    // cursor, which that task is moving on its own thread.
                    final int imageId = imagesIds[position];
                    
                    // loadBitmap keeps a worker already decoding this id for this view or replaces
                    // it.
                    ImageGalleryActivity.this.loadBitmap(imageId, position, holder.imageView);
                    
                    holder.id = position;
                    // Redrawn from the array so a reused cell does not keep the previous
                    // position's mark.
                    if (thumbnailsselection[position]) {
                        holder.checkView.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.checkView.setVisibility(View.INVISIBLE);
                    }
            	}else{
            		Log.d("msg", "Ooops, imageCursor is nil");
            	}
            }
            catch (Exception e) {
            	// Any exception is logged and the cell is still returned, so the grid keeps
            	// drawing.
            	Log.d("msg", "Exception while loading image: " + e);
            }

            return convertView;
        }
    }

  //==================================================================================================================
  //  Classes   
  //==================================================================================================================
  //Class to handle the Bitmap loading task and keep a reference to it in an ImageView.
    static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak so the drawable does not keep a finished or cancelled task alive.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}
		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}	
	}
   
  //==================================================================================================================
  //  Classes   
  //==================================================================================================================
    private class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		/**
		 * Weak references so a pending task does not hold the view or the activity.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private final WeakReference<ImageGalleryActivity> activity;
		/**
		 * Stays 0 until doInBackground runs, which cancelPotentialWork takes to mean the task has
		 * not started.
		 */
		private int imageID = 0;
		private int position = 0;

		public BitmapWorkerTask(ImageView imageView, int position, ImageGalleryActivity activity) {
			// Use a WeakReference to ensure the ImageView can be garbage collected
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.activity = new WeakReference<ImageGalleryActivity>(activity);
			this.position = position;
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(Integer... params) {
			imageID = params[0];
			
            // Small media-store thumbnail for the image id; may be null.
            Bitmap image = MediaStore.Images.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), imageID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            
            // Set the proper orientation to the image
            ImageGalleryActivity activityReal = activity.get();
			if (activityReal != null) {
				// Uses the orientation OpenImagesTask stored for the same grid position.
				int orientation = activityReal.getOrientation(position);
				// Thumbnails are rotated using the stored orientation in degrees, so images with a
				// nonzero orientation show upright in the grid; a missing thumbnail stays null.
				if (orientation != 0 && image != null) {
					Matrix matrix = new Matrix();
					matrix.postRotate(orientation);
					// Example: an orientation of 90 turns a wide thumbnail upright, swapping its
					// width and height.
					image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
				}
			}
            
            return image;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
		    // A cancelled task's result is discarded so nothing is set.
		    if (isCancelled()) {
		    	Log.d("msg", "BitmapWorkerTask is cancelled");
		        bitmap = null;
		    }

			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					// The bitmap is set only if the view still holds this task's AsyncDrawable; if
					// loadBitmap has since bound the view to another task, this result is dropped.
					final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
					if (this == bitmapWorkerTask && imageView != null) {
						imageView.setImageBitmap(bitmap);
					}else{
						Log.d("msg", "Will not set bitmap at BitmapWorkerTask::onPostExecute 1");
					}
				}
			}else{
				Log.d("msg", "Will not set bitmap at BitmapWorkerTask::onPostExecute 2");
			}
		}
	}
    
  //==================================================================================================================
  //  Classes   
  //==================================================================================================================
    private class OpenImagesTaskParams {
        public WeakReference<ImageGalleryActivity> activityRef;

        public OpenImagesTaskParams(ImageGalleryActivity activiy) {
            this.activityRef =  new WeakReference<ImageGalleryActivity>(activiy);
        }
    }
  //==================================================================================================================
  //  Classes   
  //==================================================================================================================
    private class OpenImagesTask extends AsyncTask<OpenImagesTaskParams, Void, ImageGalleryActivity>{

        @Override
        protected ImageGalleryActivity doInBackground(OpenImagesTaskParams... params) {
        	Log.d("msg", "Openning images...");
        	final WeakReference<ImageGalleryActivity> activityRef = params[0].activityRef;
        	ImageGalleryActivity activity = null;
        	
        	// Activity already collected, so there is nothing to fill.
        	if (activityRef.get() == null) {
                return null;
            } 
        	activity = activityRef.get();
        	
            final ImageGalleryActivity currentActivity = activity;
            final Cursor imageCursor = activity.getImageCursor();
            if (imageCursor == null || imageCursor.isClosed()) {
                return null;
            }
            
			// The progress bar belongs to the UI, so it is shown from the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentActivity.getProgressBar().show();
				}
			});
        	// Column indexes are looked up once, outside the loop.
        	int image_column_index = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
        	int dataColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
        	int orientationColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
			
            // Refresh batch size: over 70 rows notify every 10th row, else every 5th. Example: 100
            // rows refresh at i = 0, 10, ..., 90.
            final int countToUpdate = (activity.count > 70 ? 10 : 5);       	
        	for(int i = 0; i < activity.count; i++){
        		try{
	        		// Rechecked each row so the loop stops early if the activity goes or the
	        		// cursor closes.
	        		if (activityRef.get() == null) {
	                    break;
	                } else if (imageCursor.isClosed()) {
	                    Log.d("msg", "Strange, imageCursor was closed");
	                    break;
	                }
	        		
	        		imageCursor.moveToPosition(i);
	
	        		final int id = imageCursor.getInt(image_column_index);
	        		final int orientation;
	        		
	        		if(imageCursor.isClosed()){
	        			Log.d("msg", "Strange, imageCursor was closed");
	        			break;
	        		}
	            	orientation = imageCursor.getInt(orientationColumnIndex);
			        activity.orientations[i] = orientation;
			        
			        activity.arrPath[i] = imageCursor.getString(dataColumnIndex);
			        activity.imagesIds[i] = id;
			        // Bumped after all three arrays hold row i, so the adapter's count covers only
			        // filled positions.
			        activity.incrementLoadedCount();
			        
			        if(i % countToUpdate == 0){
			        	activity.runOnUiThread(new Runnable() {
			        		@Override
			        		public void run() {
			        			if(currentActivity != null && activityRef.get() != null){
			        				imageAdapter.notifyDataSetChanged();
			        			}
			        		}
			        	});
			        }
	
		        } catch(RuntimeException e){
		        	// A runtime error ends the copy; rows already copied stay visible.
		        	Log.d("msg", "The exception has occurred: " + e);
		        	break;
		        }
			 }
			Log.d("msg", "Finished oppenning images...");
			
			// Runs after the loop however it ended, so the bar is hidden after a break as well.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentActivity.getProgressBar().hide();
				}
			});
			
			// Returning the activity tells onPostExecute to do a final refresh; null skips it.
			return activity;
        }

        protected void onPostExecute(ImageGalleryActivity activity) {
        	if(activity != null){
        		if(imageAdapter != null){
        			// Final refresh picks up rows after the last batch, e.g. rows 91 to 99 of 100.
        			imageAdapter.notifyDataSetChanged();
        		}
        	}
        }
    }
  //==================================================================================================================
  //  Methods   
  //==================================================================================================================
    // Do the work of loading a bitmap into an imageView in background. 
	// Also set a placeholder image to the imageView if the loading 
	// takes relative much time.
	public void loadBitmap(int resId, int position, ImageView imageView) {
		// A new worker starts only when no task for the same id is already bound to this view.
		if (ImageGalleryActivity.cancelPotentialWork(resId, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView, position, this);
			// The placeholder drawable carries the task so later calls on this view can find it.
			final AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), mPlaceHolderBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			task.execute(resId);
		}
	}
	
	/* Checks if another running task is already associated with the ImageView. If
	 * so, cancel the previous task.
	 */
	public static boolean cancelPotentialWork(int data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			// Example: a running task for id 42 and a new request for 42 returns false and keeps
			// it; a request for 57, or a task not yet started, cancels it and returns true.
			final int bitmapData = bitmapWorkerTask.imageID;
			// If bitmapData is not yet set or it differs from the new data
			if (bitmapData == 0 || bitmapData != data) {
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	// Retrieve bitmapWorkerTask
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			// Only an AsyncDrawable carries a task; once a real bitmap is set the drawable is
			// replaced and null comes back.
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}
	
	/**
	 * Sets the same count the currNumPics extra supplies in onCreate.
	 */
	public void setCurrNumOfPictures(int numPics){
		 this.currNumPics = numPics;
	}
	
	private void recycleAll(){
		// Recycled on every onStop; onCreate is the only place that decodes it.
		if(mPlaceHolderBitmap != null){
			mPlaceHolderBitmap.recycle();
		}
	}
}
