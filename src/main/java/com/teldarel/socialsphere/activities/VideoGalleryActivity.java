/*
 * Lists the videos in the device's external media store as a grid of thumbnails, lets any number
 * of them be toggled, and returns the chosen ones to the caller. onCreate queries path and id
 * sorted by id, then fills parallel arrays of thumbnail, path, id, selection flag and orientation,
 * all indexed by cursor position. The adapter and the click listener index into these same arrays,
 * so position i always means the i-th cursor row. The Done menu item packs the selected entries
 * into three parallel lists in the result. With nothing selected, it shows a toast and the
 * activity stays open.
 */
package com.teldarel.socialsphere.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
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

import com.teldarel.socialsphere.R;

import java.util.ArrayList;

public class VideoGalleryActivity extends BaseActivity {

	/**
	 * All five arrays have length count and are indexed by grid position.
	 */
	private Integer[] imagesIds;
	private Bitmap[] thumbnails;
	/**
	 * Selection lives here rather than in the cell views, so it survives cell recycling.
	 */
	private boolean[] thumbnailsselection;
	private String[] arrPath;
	private int[] orientations;
	private ImageAdapter imageAdapter;
	private int count;
	/**
	 * Held open for the activity's lifetime and closed in onDestroy.
	 */
	Cursor imageCursor;

	/**
	 * Cached as each cell's tag so getView can skip the thumbnail lookup on reuse.
	 */
	class ViewHolder {
		int id;
		ImageView imageview;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_gallery);

		final String[] columns = { MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID };
		// Sorting by _ID fixes the order of every array filled below.
		this.imageCursor = this.managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns,
				null, null, MediaStore.Video.Media._ID);

		int image_column_index = this.imageCursor.getColumnIndex(MediaStore.Video.Media._ID);
		int dataColumnIndex = this.imageCursor.getColumnIndex(MediaStore.Video.Media.DATA);

		this.count = this.imageCursor.getCount();
		this.thumbnails = new Bitmap[this.count];
		this.arrPath = new String[this.count];
		this.imagesIds = new Integer[this.count];
		this.thumbnailsselection = new boolean[this.count];
		this.orientations = new int[this.count];

		// Each thumbnail is fetched here in onCreate, one per row, before the grid is shown.
		for (int i = 0; i < this.count; i++) {
			this.imageCursor.moveToPosition(i);
			int id = this.imageCursor.getInt(image_column_index);

			// MINI_KIND requests the provider's small thumbnail. A null return leaves that cell's
			// image empty.
			this.thumbnails[i] = MediaStore.Video.Thumbnails.getThumbnail(
					getApplicationContext().getContentResolver(), id,
					MediaStore.Video.Thumbnails.MINI_KIND, null);

			// Always zero here, but still sent back with the selection.
			this.orientations[i] = 0;
			this.arrPath[i] = this.imageCursor.getString(dataColumnIndex);
			this.imagesIds[i] = id;
		}
		GridView imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
		this.imageAdapter = new ImageAdapter();
		imagegrid.setAdapter(this.imageAdapter);
		// The grid's own checked state isn't read; selection is tracked by the boolean array in
		// the click listener.
		imagegrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

		imagegrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Tapping flips the flag, so tapping position 3 twice leaves it unselected.
				VideoGalleryActivity.this.thumbnailsselection[position] = !VideoGalleryActivity.this.thumbnailsselection[position];
				// The cell root is cast to FrameLayout before looking up its check mark.
				final ImageView checkImgView = (ImageView) ((FrameLayout) v)
						.findViewById(R.id.thumbImageCheck);

				if (VideoGalleryActivity.this.thumbnailsselection[position]) {
					checkImgView.setVisibility(View.VISIBLE);
				} else {
					checkImgView.setVisibility(View.INVISIBLE);
				}
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d("msg", "VideoGaleryActivity::onDestroy");

		// The null and isClosed checks make a repeated call do nothing.
		if (this.imageCursor != null && !this.imageCursor.isClosed()) {
			Log.d("msg", "Closing image cursor");
			this.imageCursor.close();
			this.imageCursor = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		Log.d("dsad", "ImageGalleryActivity::onCreateOptionsMenu");

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actionbar_imagegallery, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean fReturn = false;
		// Only Done is handled; any other item returns false so the framework can pass it on.
		switch (item.getItemId()) {
		case R.id.action_imagegallery_done:
			Log.d("msg", "Done tapped");
			doneTapped();
			fReturn = true;
			break;

		default:
			break;
		}

		return fReturn;
	}

	/**
	 * Walks the flags once and fills three lists in the same order, so index k in each refers to
	 * the same video. For example, selecting positions 1 and 4 gives paths [p1, p4], ids [id1,
	 * id4] and orientations [0, 0].
	 */
	protected void doneTapped() {
		int len = this.thumbnailsselection.length;
		Log.d("msg", "Selection length: " + len);
		ArrayList<String> selectedImages = new ArrayList<String>();
		ArrayList<Integer> selectedImagesIds = new ArrayList<Integer>();
		ArrayList<Integer> selectedOrientations = new ArrayList<Integer>();

		for (int i = 0; i < len; i++) {
			if (this.thumbnailsselection[i]) {
				selectedImages.add(this.arrPath[i]);
				selectedImagesIds.add(this.imagesIds[i]);
				selectedOrientations.add(this.orientations[i]);
			}
		}

		// The caller reads the three lists under these exact keys, and all three have the same
		// length.
		if (selectedImages.size() > 0) {

			Intent resultIntent = new Intent();

			// Add the result parameters..
			resultIntent.putStringArrayListExtra("SelectedImagesPaths", selectedImages);
			resultIntent.putIntegerArrayListExtra("SelectedImagesIds", selectedImagesIds);
			resultIntent.putIntegerArrayListExtra("SelectedOrientations", selectedOrientations);

			// Set the result
			setResult(RESULT_OK, resultIntent);

			// Close this activity
			finish();
		} else {
			// Nothing is returned, and the activity stays open for another try.
			Toast.makeText(getApplicationContext(), "Please select at least one image",
					Toast.LENGTH_LONG).show();
		}
	}

	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter() {
			this.mInflater = (LayoutInflater) VideoGalleryActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return VideoGalleryActivity.this.count;
		}

		@Override
		public Object getItem(int position) {
			// Item and id are just the position, because the data is read straight from the outer
			// arrays.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// The check mark is set on every bind, since a recycled cell keeps its old one.
			if (convertView == null) {

				holder = new ViewHolder();
				// Inflating with a null parent means the root layout params from the XML are not
				// applied.
				convertView = this.mInflater.inflate(R.layout.galleryitem, null);
				holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.imageview.setImageBitmap(VideoGalleryActivity.this.thumbnails[position]);
			convertView.findViewById(R.id.thumbImageCheck).setVisibility(
					VideoGalleryActivity.this.thumbnailsselection[position] ? View.VISIBLE : View.INVISIBLE);
			holder.id = position;

			return convertView;
		}
	}

}
