package com.teldarel.socialsphere;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

/**
 * Memory-friendly bitmap decoding. Files and bytes are first measured, then decoded with a power of
 * two sample size, then scaled down to the requested size; nothing is ever scaled up. No EXIF or
 * orientation rotation is applied here, the callers do that. Every method returns null when the
 * input can't be decoded.
 */
public class BitmapUtils {

	/**
	 * Square tile: the centre square of the image (cut to its shorter side), scaled so its side is
	 * at most maxSize.
	 */
	public static Bitmap decodeFile(String path, int maxSize) {
		return path == null ? null : decode(path, null, true, maxSize);
	}

	/**
	 * Keeps the aspect ratio; the longer side ends up at most maxRes.
	 */
	public static Bitmap decodeFileWithoutForcingSquare(String path, int maxRes) {
		return path == null ? null : decode(path, null, false, maxRes);
	}

	/**
	 * Same square policy as decodeFile, for image bytes (profile pictures).
	 */
	public static Bitmap decodeByteStream(byte[] data, int maxSize) {
		// An empty array is rejected before BitmapFactory is called.
		return data == null || data.length == 0 ? null : decode(null, data, true, maxSize);
	}

	/**
	 * Decodes the file at path, or else the bytes, sampled down towards maxSize, then cut square or
	 * scaled to fit.
	 */
	private static Bitmap decode(String path, byte[] data, boolean square, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		decode(path, data, options);
		// When the input is not a readable image, the sizes stay at -1 or 0.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			Log.d("msg", "BitmapUtils can't decode " + (path != null ? path : data.length + " bytes"));
			return null;
		}

		// For a square only the shorter side survives the crop, so that side is measured.
		// Otherwise the longer side is the one fitted to maxSize.
		int side = square ? Math.min(options.outWidth, options.outHeight) : Math.max(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		// Example: a shorter side of 4000 with maxSize 1000 gives 4, so the decode is 1000 wide
		// and needs no further scaling.
		options.inSampleSize = calculateSampleSize(side, maxSize);
		Bitmap decoded = null;
		try {
			decoded = decode(path, data, options);
		} catch (OutOfMemoryError e) {
			Log.d("msg", "BitmapUtils out of memory for " + (path != null ? path : data.length + " bytes"));
		}
		return square ? cropSquare(decoded, maxSize) : scaleToFit(decoded, maxSize);
	}

	private static Bitmap decode(String path, byte[] data, BitmapFactory.Options options) {
		return path != null ? BitmapFactory.decodeFile(path, options) : BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * decodeFile flipped upside down, as the texture atlas expects.
	 */
	public static Bitmap decodeFileAndMirrorVertical(String path, int size) {
		Bitmap square = decodeFile(path, size);
		if (square == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.preScale(1.0f, -1.0f);
		Bitmap mirrored = Bitmap.createBitmap(square, 0, 0, square.getWidth(), square.getHeight(), matrix, false);
		// Only a new bitmap frees the old one; the bitmap being returned is never recycled.
		if (mirrored != square) {
			square.recycle();
		}
		return mirrored;
	}

	/**
	 * Largest power of two that keeps the given side at or above the target (no limit when the
	 * target is 0 or less).
	 */
	private static int calculateSampleSize(int side, int target) {
		int sampleSize = 1;
		if (target > 0) {
			// Doubles while the sampled side still reaches the target. For 4000 and 1000: 2000
			// passes, 1000 passes, 500 stops, result 4.
			while (side / (sampleSize * 2) >= target) {
				sampleSize *= 2;
			}
		}
		return sampleSize;
	}

	private static Bitmap cropSquare(Bitmap src, int maxSize) {
		if (src == null) {
			return null;
		}
		int width = src.getWidth();
		int height = src.getHeight();
		int side = Math.min(width, height);
		// Centre offsets. Example: 1000x600 gives a side of 600, x 200 and y 0.
		int x = (width - side) / 2;
		int y = (height - side) / 2;

		Matrix matrix = null;
		if (maxSize > 0 && side > maxSize) {
			float scale = (float)maxSize / side;
			matrix = new Matrix();
			matrix.postScale(scale, scale);
		}

		// An image that is already square and small enough comes back unchanged, with no copy
		// made.
		if (matrix == null && width == height) {
			return src;
		}

		// The scale applies to the cropped square, so the result is exactly maxSize on each side
		// when scaled.
		Bitmap result = Bitmap.createBitmap(src, x, y, side, side, matrix, true);
		if (result != src) {
			src.recycle();
		}
		return result;
	}

	private static Bitmap scaleToFit(Bitmap src, int maxRes) {
		if (src == null) {
			return null;
		}
		int width = src.getWidth();
		int height = src.getHeight();
		int longest = Math.max(width, height);
		if (maxRes <= 0 || longest <= maxRes) {
			return src;
		}

		float scale = (float)maxRes / longest;
		// Keeps a very thin image from rounding to zero. Example: 4000x1 with maxRes 1000 gives
		// 1000x1 rather than 1000x0.
		int newWidth = Math.max(1, Math.round(width * scale));
		int newHeight = Math.max(1, Math.round(height * scale));
		Bitmap result = Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
		if (result != src) {
			src.recycle();
		}
		return result;
	}
}
