package com.teldarel.socialsphere;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.appsee.Appsee;
import com.parse.ParseUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers shared by the screens and the local database code.
 */
public class AppUtils {

	/**
	 * The one format of every date column of the local database. Fixed width, most significant
	 * field first and in UTC, so the stored text sorts in date order (SphereDAO orders by it).
	 */
	private static final String DB_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

	private static final String APPSEE_API_KEY = "YOUR_APPSEE_API_KEY";

	/**
	 * A new instance on every call, because SimpleDateFormat is not thread-safe and the DAOs run
	 * on worker threads.
	 */
	public static DateFormat getDateFormat() {
		// Locale.US keeps the digits and fields fixed whatever the device language is, so every
		// row has the same text shape.
		SimpleDateFormat format = new SimpleDateFormat(DB_DATE_PATTERN, Locale.US);
		// Reading uses the same zone, so a date written in one time zone reads back as the same
		// instant in any other.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * Reads back a date written with getDateFormat. Returns null for null or unreadable text.
	 */
	public static Date getDate(String s) {
		if (s == null) {
			return null;
		}
		try {
			// DateFormat.parse reads from the start and may leave trailing text unused, so only
			// text without a readable date prefix gives null.
			return getDateFormat().parse(s);
		} catch (ParseException e) {
			Log.d("msg", "AppUtils::getDate can't parse " + s);
			return null;
		}
	}

	public static void startAppsee() {
		Appsee.start(APPSEE_API_KEY);
	}

	/**
	 * A missing user, or one without an email (or with an empty one), has not signed in.
	 */
	public static boolean currentUserIsAnonymous() {
		ParseUser user = ParseUser.getCurrentUser();
		// The email is read only when UserHelper.isAnonymous returns false.
		return UserHelper.isAnonymous(user) || user.getEmail().length() == 0;
	}

	/**
	 * Top of the view in the coordinates of its root view: the sum of the tops of the view and of
	 * every parent up to the root.
	 */
	public static int getRelativeTop(View v) {
		int top = v.getTop();
		ViewParent parent = v.getParent();
		// Stops before adding the root's own top, and at the first parent that is not a View.
		// Example: a view at top 10 in a parent at top 40 directly under the root gives 50.
		while (parent instanceof View && parent != v.getRootView()) {
			View parentView = (View)parent;
			top += parentView.getTop();
			parent = parentView.getParent();
		}
		return top;
	}

	/**
	 * Byte for byte copy; the destination is overwritten. Returns false (and logs) on any error.
	 */
	public static boolean copyFile(String srcPath, String dstPath) {
		InputStream in = null;
		OutputStream out = null;
		boolean success = false;
		try {
			in = new FileInputStream(new File(srcPath));
			// false truncates an existing destination instead of appending to it.
			out = new FileOutputStream(new File(dstPath), false);
			byte[] buffer = new byte[8192];
			int read;
			// Only the bytes read are written, since the last chunk is usually shorter than the
			// buffer.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
			success = true;
		} catch (IOException e) {
			Log.d("msg", "AppUtils::copyFile error copying " + srcPath + " to " + dstPath + ": " + e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
			try {
				// A failed close of the output may mean the data never reached the file, so the
				// copy counts as failed. A failed close of the input is ignored because the copy
				// is already complete.
				if (out != null) out.close();
			} catch (IOException e) {
				Log.d("msg", "AppUtils::copyFile error closing " + dstPath + ": " + e);
				success = false;
			}
		}
		return success;
	}

	/**
	 * File path behind a picked media Uri: the DATA column for content:// Uris, the path for
	 * file:// Uris. Null when it can't be resolved.
	 */
	public static String getPathFromUri(Context ctx, Uri uri) {
		if (uri == null) {
			return null;
		}

		String scheme = uri.getScheme();
		// A Uri without a scheme is taken as a plain file path.
		if (scheme == null || "file".equalsIgnoreCase(scheme)) {
			return uri.getPath();
		}

		String path = null;
		if ("content".equalsIgnoreCase(scheme)) {
			Cursor cursor = null;
			try {
				String[] projection = { MediaStore.MediaColumns.DATA };
				cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					// getColumnIndex gives -1 when the provider does not expose DATA, and the path
					// stays null.
					if (column >= 0) {
						path = cursor.getString(column);
					}
				}
			} catch (RuntimeException e) {
				// Providers report refused or unknown Uris as runtime exceptions, and those
				// resolve to null.
				Log.d("msg", "AppUtils::getPathFromUri error resolving " + uri + ": " + e);
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		return path;
	}
}
