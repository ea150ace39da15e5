/*
 * Models one user action in a sphere that collaborators are told about, read from and written to
 * the Parse Activity class. post writes a row from the sphere, optional tile and type set by the
 * three-argument constructor, copying the poster's names into it. getActivityOfWhirlii and
 * getAllActivity fetch rows in the background and hand them to the caller's callback.
 * buildFromRemoteObject turns each row into an instance with display text, tile position, tile id
 * and type, marked as seen, without sphere or tile set.
 */
package com.teldarel.socialsphere;

import android.content.Context;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Arrays;

/**
 * 
 * WhirliiActivity class
 * Each operation executed by users in whirlii that must be notified to other collaborators
 * 
 */
public class WhirliiActivity {

    /**
     * Display line filled by buildFromRemoteObject. post does not read it.
     */
    private String formatedText;
    /**
     * Tile position from the row's tileIndex. It is 0 when the row has none, since getInt falls
     * back to 0.
     */
    private int tileIndex;
    private String tileId;
    private WhirliiNotifications.Type type;
    private ParseObject remoteObject;
    /**
     * Set to false by buildFromRemoteObject and left for callers to change.
     */
    private boolean unseen;
    
    private Sphere sphere;
    private Tile tile;

    // Default constructor 
	public WhirliiActivity() {}
    
	// Constructor in order to post in a sphere
	public WhirliiActivity(Sphere sphere, Tile tile, WhirliiNotifications.Type type) {
		
		this.sphere = sphere;
		this.tile =tile;
		this.type = type;
		
	}

	public String getFormatedText() {
		return formatedText;
	}

	public void setFormatedText(String formatedText) {
		this.formatedText = formatedText;
	}

	public int getTileIndex() {
		return tileIndex;
	}

	public void setTileIndex(int tileIndex) {
		this.tileIndex = tileIndex;
	}

	public String getTileId() {
		return tileId;
	}

	public void setTileId(String tileId) {
		this.tileId = tileId;
	}

	public WhirliiNotifications.Type getType() {
		return type;
	}

	public void setType(WhirliiNotifications.Type type) {
		this.type = type;
	}

	public ParseObject getRemoteObject() {
		return remoteObject;
	}

	public void setRemoteObject(ParseObject remoteObject) {
		this.remoteObject = remoteObject;
	}

	public boolean isUnseen() {
		return unseen;
	}

	public void setUnseen(boolean unseen) {
		this.unseen = unseen;
	}
	
	// Store in parse database 
	public void post() {

		ParseUser currUser = ParseUser.getCurrentUser();

		ParseObject activity = new ParseObject("Activity");
		// Stores a pointer plus a copy of the sphere name, so listings can show the name without
		// fetching the sphere.
		activity.put("sphere", sphere.getRemoteObjectWithoutData());
		activity.put("sphere_name", sphere.getName());
		
		activity.put("user", UserHelper.getMeWithoutData());
		activity.put("type", type.getValue());

		// An activity without a tile carries neither tileIndex nor tileId. tileId is added only
		// once the tile's remote object has an objectId.
		if (tile != null) {
			activity.put("tileIndex", tile.getIndex());
			// This condition is necessary in order to avoid NullPointerException
			// because getRemoteObject().getObjectId() can return null
			if (tile.getRemoteObject() != null) {
				if (tile.getRemoteObject().getObjectId() != null) {
					activity.put("tileId", tile.getRemoteObject().getObjectId());
				}
			}
		}

		// Names are copied at post time, from string resources for anonymous users or from the
		// user's fields, so later renames leave old rows as they were.
		if (UserHelper.isAnonymous(currUser)) {

			Context context = AppSingleton.getSingleton().getAppContext();

			activity.put("user_fn", context.getResources().getString(R.string.anonymous));
			activity.put("user_ln", context.getResources().getString(R.string.user));

		} else {

			activity.put("user_fn", currUser.getString("firstName"));
			activity.put("user_ln", currUser.getString("lastName"));
		}

		// Readable by everyone and writable by the poster.
		activity.getACL().setPublicReadAccess(true);
		activity.getACL().setWriteAccess(currUser, true);

		// The outcome is only logged, and post returns before the save ends.
		activity.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if(e != null) {
					Log.d("msg", "Error while posting activity " + e);
				} else {
					Log.d("msg", "Activity posted with sucess");
				}
			}
		});
		
	}
	
	/**
	 * Retrieve from parse activity of one whirlii (one sphere)
	 */
	
	public static void getActivityOfWhirlii(Sphere sphere, FindCallback<ParseObject> callback){
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Activity");
	    // The 50 newest rows for this sphere, newest first. The callback receives them when the
	    // query completes.
	    query.whereEqualTo("sphere", sphere.getRemoteObject());
	    query.setLimit(50);
	    query.addDescendingOrder("createdAt");
	    query.findInBackground(callback); 
	}
	
	/**
	 * Builds an activity from a remote Parse object, formatting its text for display.
	 *
	 * The text starts with the user's first and last name followed by a description of the action;
	 * when allActivity is set, the sphere name is appended if available.
	 */
	public static WhirliiActivity buildFromRemoteObject (ParseObject remoteObject, boolean allActivity) {

		WhirliiNotifications.Type type = WhirliiNotifications.Type.fromInt(remoteObject.getInt("type"));

		// Starts with first name, last name and a trailing space. A type outside the four cases
		// below adds no phrase, leaving just the name.
		String formatedText  = remoteObject.getString("user_fn") + " " + remoteObject.getString("user_ln") + " ";

		Context context = AppSingleton.getSingleton().getAppContext();

		// allActivity uses fixed English phrases plus " on <sphere name>" when stored, e.g. "First
		// Last added a photo or video on Trip". Otherwise the phrase comes from string resources
		// and no sphere name is added.
		if (allActivity) {

			switch (type) {

				case ADD_TILES:
					formatedText += "added a photo or video";
					break;
				case COMMENT:
					formatedText += "commented on a photo or video";
					break;
				case LIKE_TILE:
					formatedText += "liked a photo or video";
					break;
				case ATTACHED_MEDIA:
					formatedText += "attached a voice note to a tile";
					break;
			}

			if (remoteObject.containsKey("sphere_name")) {
				formatedText += String.format(" on %s",remoteObject.getString("sphere_name"));
			}

		} else {

			switch (type) {
				case ADD_TILES:
					formatedText += context.getString(R.string.activity_add_tile);
					break;
				case COMMENT:
					formatedText += context.getString(R.string.activity_comment);
					break;
				case LIKE_TILE:
					formatedText += context.getString(R.string.activity_like_tile);
					break;
				case ATTACHED_MEDIA:
					formatedText += context.getString(R.string.activity_attached_media);
					break;
			}
		}

		WhirliiActivity activity = new WhirliiActivity();

		activity.setFormatedText(formatedText);
		activity.setTileIndex(remoteObject.getInt("tileIndex"));
		activity.setTileId(remoteObject.getString("tileId"));
		// Reads the type from the row again rather than reusing the local, giving the same value.
		activity.setType(WhirliiNotifications.Type.fromInt(remoteObject.getInt("type")));
		activity.setRemoteObject(remoteObject);
		activity.setUnseen(false);

		return activity;

	}

    /**
     * Retrieve all activities from user whirliis in personal whirlii when open activity (timeline)
     */

    public static void getAllActivity(FindCallback<ParseObject> callback){

        // Only activity on spheres the current user owns or shares, the 200 newest.
        ParseQuery<ParseObject> ownedSpheres = new ParseQuery<ParseObject>("SphereEntity_test");
        // owner is compared with the user's objectId string, while sharedUsers is compared with
        // the user itself. A sphere matching either query counts.
        ownedSpheres.whereEqualTo("owner", ParseUser.getCurrentUser().getObjectId());
        ParseQuery<ParseObject> sharedSpheres = new ParseQuery<ParseObject>("SphereEntity_test");
        sharedSpheres.whereEqualTo("sharedUsers", ParseUser.getCurrentUser());
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Activity");
        // whereMatchesQuery keeps Activity rows whose sphere pointer is among the spheres found by
        // the or-query.
        query.whereMatchesQuery("sphere", ParseQuery.or(Arrays.asList(ownedSpheres, sharedSpheres)));

        query.setLimit(200);
        query.addDescendingOrder("createdAt");

        query.findInBackground(callback);
    }

}
