/*
 * Loads user profile pictures in the background from one of two sources. One is the cache of
 * ParseFiles, keyed by user id, on the current sphere held by AppSingleton; the other is the
 * user's own profileImage field. hasCachedProfilePicture reports whether the cache holds an entry,
 * so a caller can choose between the two loaders.
 */
package com.teldarel.socialsphere;

import android.util.Log;

import com.parse.GetDataCallback;
import com.parse.ParseFile;
import com.parse.ParseUser;

public class WhirliiUser {

		public static boolean hasCachedProfilePicture(String userId) {

			Sphere currSphere = AppSingleton.getSingleton().getSphereDataObject();

			if (currSphere != null && currSphere.getCachedProfilePictures() != null) {
				return currSphere.getCachedProfilePictures().containsKey(userId);
			} else {
				return false;
			}
		}


		/**
		 * The callback is never invoked when there is no current sphere or cache, when the id has
		 * no entry, or when the entry is null, so callers cannot rely on it to signal a miss.
		 */
		public static void getCachedProfilePictureInBackground(String userId, GetDataCallback callback) {

			// Get current sphere
			Sphere currSphere = AppSingleton.getSingleton().getSphereDataObject();

			if (currSphere != null && currSphere.getCachedProfilePictures() != null) {
				if (!currSphere.getCachedProfilePictures().containsKey(userId)) {
					Log.d("msg", "Error while getting cached profile picute of user " + userId);
					return;
				} else {
					ParseFile image = currSphere.getCachedProfilePictures().get(userId);
					if (image != null) {
						image.getDataInBackground(callback);
					}
				}
			} else {
				Log.d("msg", "Profile pictures cache is null");
			}
		}

		/**
		 * A user without a profileImage file gets no callback.
		 */
		public static void getRemoteProfilePictureInBackground(ParseUser currUser, GetDataCallback callback) {
			ParseFile image = currUser.getParseFile("profileImage");
			if (image != null){
				image.getDataInBackground(callback);
			}
		}
}
