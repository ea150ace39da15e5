/*
 * Decodes an image on a background thread from raw bytes or from a file path. It shows the result
 * in an ImageView and reports it to an optional AsyncResponse delegate. The view and the delegate
 * are held through weak references, so one that has been collected is skipped. For a path, EXIF
 * orientation is applied and a failed decode falls back to a placeholder drawable. An IOException
 * or RuntimeException gives a null result.
 */
package com.teldarel.socialsphere;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageLoader extends AsyncTask<ImageLoaderParams, Void, Bitmap> {

	private static final int IMAGE_MAX_SIZE = 750;
	
	//properties
	private WeakReference<AsyncResponse> delegate;
	private WeakReference<ImageView> imageView;
	
	//getters and setters
	public WeakReference<AsyncResponse> getDelegate() {
		return delegate;
	}

	public void setDelegate(AsyncResponse delegate) {
		this.delegate = new WeakReference<AsyncResponse>(delegate);
	}
	
	//methods
	public ImageLoader(ImageView imageView){
		this.imageView = new WeakReference<ImageView>(imageView);
	}

	@Override
	protected Bitmap doInBackground(ImageLoaderParams... params) {
		Bitmap image = null;
		ImageLoaderParams param = params[0];
		byte[] imageData = param.getImageData();
		
		// A positive maxSize overrides the default: 0 or -1 gives 750, while 300 gives 300.
		int maxSize = IMAGE_MAX_SIZE;
		if(param.getMaxSize() > 0){
			maxSize = param.getMaxSize();
		}
		
		//the image data could be directly the bytes or it could be a path to the image
		if(imageData != null){
			// Bytes take precedence and get no EXIF correction; the path is used only when
			// imageData is null.
			image = BitmapUtils.decodeByteStream(imageData, maxSize);
		}
		else{
			String url = param.getImagePath();
			try{
				image = BitmapUtils.decodeFile(url, maxSize);
				if(image != null){
					ExifInterface exif = new ExifInterface(url);
					// A missing tag reads as 1, which matches neither branch below, so the bitmap
					// stays as decoded. Of the EXIF values, only 6 and 8, the two quarter-turn
					// cases, are rotated here; all others, including the mirrored ones, are left
					// alone.
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
					
					if(orientation == 6){
						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
					}
					else if(orientation == 8){
						Matrix matrix = new Matrix();
						matrix.postRotate(270);
						image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
					}
				}
				else{
					Log.d("msg", "Ooops, image is nil[2]");
					
					// The placeholder needs the view's Context; if the view has been collected,
					// the result stays null.
					if (imageView.get() != null){
						ImageView imageViewReal = imageView.get();
						image = BitmapFactory.decodeResource(imageViewReal.getContext().getResources(), R.drawable.notileimage);
					}
				}
			}
			catch(IOException|RuntimeException ioe){
				handleError();
				image = null;
			}
		}
		return image;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// A null result never replaces the view's current image, but the delegate still receives
		// it.
		if((result != null) && (imageView.get() != null)){
			imageView.get().setImageBitmap(result);
		}
		if(getDelegate() != null){
			if(getDelegate().get() != null){
				getDelegate().get().processFinish(result);
			}
		}
	}
	
	/**
	 * Reports null to the delegate if one is set and still reachable; it is called from
	 * doInBackground.
	 */
	private void handleError(){
		if(getDelegate() != null && getDelegate().get() != null){
			getDelegate().get().processFinish(null);
		}
	}
}
