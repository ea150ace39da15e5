package com.teldarel.socialsphere;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes an image file off the UI thread. The result is shown only if the ImageView still exists
 * when decoding ends.
 */
public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
	private final WeakReference<ImageView> imageViewReference;
	private int imageWidth;
	private int imageHeight;

	public BitmapWorkerTask(ImageView imageView, int _imageWidth, int _imageHeight) {
		// Use a WeakReference to ensure the ImageView can be garbage collected
		imageViewReference = new WeakReference<ImageView>(imageView);
		imageWidth = _imageWidth;
		imageHeight = _imageHeight;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// decode bitmap from file, bounded by the larger image dimension
		System.out.println("Load bitmap in background ==> doInBackground::start ["+params[0]+"]");
		String imagefilename = params[0];

		// The larger side bounds the decode; for example, 300x800 gives 800.
		int maxRes = imageWidth;
		if (imageHeight > imageWidth) {
			maxRes = imageHeight;
		}

		Bitmap previewImage = BitmapUtils.decodeFileWithoutForcingSquare(
				imagefilename, maxRes);
		System.out.println("doInBackground::end");
		return previewImage;
	}

	// Once complete, see if ImageView is still around and set bitmap.
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A null bitmap leaves the view's current image in place.
		if (imageViewReference != null && bitmap != null) {
			final ImageView imageView = imageViewReference.get();
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);

			}
		}
	}
}
