/*
 * Shows statistics and an activity list for the sphere held in AppSingleton. loadInfo runs on the
 * first resume and again whenever a local "sphereRemoteObjectLoaded" broadcast arrives while the
 * screen is resumed. It returns early until the sphere's remote object has data; after filling the
 * fields it sets infoLoaded and starts an asynchronous query for the sphere's activities. The
 * query callback builds WhirliiActivity items, marks some as unseen by matching them to tile
 * notifications, and binds them to the list adapter. Tapping a row returns that item's tile index
 * to the caller with RESULT_OK.
 */
package com.teldarel.socialsphere.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.WhirliiActivity;
import com.teldarel.socialsphere.WhirliiNotifications;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class SphereInfoActivity extends BaseActivity {
	private ProgressBar progressBar;
	/**
	 * False until loadInfo has filled the fields; it decides whether onResume loads and whether
	 * the progress bar appears.
	 */
	private boolean infoLoaded;
	private List<WhirliiActivity> activities;
	private ArrayAdapter<WhirliiActivity> adapter;
	
	 // ------------------------------------------------------------------------
    // RECEIVERS
    // ------------------------------------------------------------------------
	
	private BroadcastReceiver sphereRemoteObjectLoadedReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context arg0, Intent intent) {
    		loadInfo();
    	}
    };
	
	
	// ------------------------------------------------------------------------
    // INHERITED FUNCTIONS
    // ------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_sphere_info);
		
		// The title comes from the singleton's sphere at creation, so that sphere must already be
		// set.
		setTitle(AppSingleton.getSingleton().getSphereDataObject().getName());
	
		progressBar = (ProgressBar) findViewById(R.id.sphere_info_progress_bar);
		
		infoLoaded = false;
		
		ActionBar actionBar = getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true); 
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_new_album, menu);
        return true;
    }
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		if (item.getItemId() == R.id.action_newalbum) {
		    Log.d("msg", "New Album Tapped");
		    Intent myIntent = new Intent(SphereInfoActivity.this, UnifiedCameraActivity.class);
		    // The camera screen is opened with isNewSphere set to true.
		    myIntent.putExtra("isNewSphere", true);
		    startActivity(myIntent);
		}
		else if (item.getItemId() == android.R.id.home) {
			Log.d("msg","Yes");
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		else {
			// Items not handled here go to the superclass.
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
    protected void onResume () {
       	super.onResume();
       	
       	// Only the first load runs from onResume; later refreshes come from the broadcast.
       	if (! infoLoaded) {
       		loadInfo();
       	}
       	
       	LocalBroadcastManager.getInstance(this).registerReceiver(sphereRemoteObjectLoadedReceiver, new IntentFilter("sphereRemoteObjectLoaded"));
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(sphereRemoteObjectLoadedReceiver);
	}
	
	// ------------------------------------------------------------------------
    // OWN FUNCTIONS
    // ------------------------------------------------------------------------
	
	public void loadInfo() {
		if (! isActive()) return;
		// The spinner appears only before the first successful load, so broadcast refreshes update
		// silently.
		if (! infoLoaded) {
			progressBar.setVisibility(View.VISIBLE);
		}
		
		Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
		ParseObject sphereRemote = sphere.getRemoteObject();
		
		// Until the remote object's data has been fetched this returns with the spinner still
		// showing; the broadcast triggers the retry.
		if (sphere == null || sphereRemote == null || !sphereRemote.isDataAvailable()) {
			Log.d("msg", "Does not have sphere data");
			return;
		}
		
		TextView txtOwner = (TextView)findViewById(R.id.sphere_info_owner);
		TextView txtCreatedOn = (TextView)findViewById(R.id.sphere_info_created_on);
		TextView txtContributors = (TextView)findViewById(R.id.sphere_info_contributors);
		TextView txtPictures = (TextView)findViewById(R.id.sphere_info_pictures);
		TextView txtVideos = (TextView)findViewById(R.id.sphere_info_videos);
		TextView txtViews = (TextView)findViewById(R.id.sphere_info_views);
		TextView txtLikes = (TextView)findViewById(R.id.sphere_info_likes);
		TextView txtComments = (TextView)findViewById(R.id.sphere_info_comments);
		
		// owner
		if (sphereRemote.getParseObject("ownerUser") != null && sphereRemote.getParseObject("ownerUser").isDataAvailable()) {
			String ownerName = sphereRemote.getParseObject("ownerUser").getString("firstName") + " " + sphereRemote.getParseObject("ownerUser").getString("lastName");
			txtOwner.setText(ownerName);
		}
		
		// created on
		txtCreatedOn.setText(sphere.getCreationDate().toLocaleString());
		
		// contributors
		if (sphereRemote.getList("sharedUsers") != null) {
			// Contributors are the shared users plus one for the owner, e.g. 3 shared users shows
			// "4"; with no list it shows "1".
			txtContributors.setText(""+(sphereRemote.getList("sharedUsers").size() + 1));
		}
		else {
			txtContributors.setText("1");
		}
		
		// #pictures
		txtPictures.setText("#" + sphere.getNumOfPictureTiles());
		
		// #videos
		txtVideos.setText("#" + sphere.getNumOfVideoTiles());
		
		// #views
		txtViews.setText("#" + sphereRemote.getInt("views"));
		
		// #likes
		txtLikes.setText("#" + sphereRemote.getInt("tileLikesCount"));
	
		// #comments
		txtComments.setText("#" + sphereRemote.getInt("commentsCount"));
			
		progressBar.setVisibility(View.GONE);
		// Set only after every field has been filled, so a load that returned early is retried on
		// the next resume.
		infoLoaded = true;
		
		// Each successful load, including a broadcast refresh, queries the activities again and
		// replaces the list and adapter.
		loadActivities (sphere);
	}
	
	
	// Buttons click
	public void viewContributorsTapped (View arg0) {
		Intent myIntent = new Intent(this, ContributorsActivity.class);
		startActivity(myIntent);
	}
	
	private void loadActivities (Sphere sphere) {
		// goes to parse to get all activities of this whirlii
		final SphereInfoActivity thisActivity = this;
		
		FindCallback<ParseObject> getActivitiesCallback = new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> remoteActivities, ParseException e) {
				// Results that arrive after the screen is inactive are dropped.
				if (! thisActivity.isActive()) return;
				if (e != null) {
					// Errors are only logged, and the list keeps whatever it showed before.
					Log.d("msg", "Error while getting activities " + e);
				}
				else if (remoteActivities != null) {
					activities = new ArrayList<WhirliiActivity>();
					
					for (ParseObject obj : remoteActivities) {
						activities.add(WhirliiActivity.buildFromRemoteObject(obj, false));
					}
					
					// now set some activities as not seen (based on tile notifications)
					List<ParseObject> notifications = WhirliiNotifications.getTileNotifications(sphere);
					
					for (WhirliiActivity activity : activities) {
						// Only ADD_TILES and COMMENT activities that have a tile id other than
						// null or "0" are checked against notifications.
						if (activity.getType().equals(WhirliiNotifications.Type.ADD_TILES) || activity.getType().equals(WhirliiNotifications.Type.COMMENT)) {
							if (activity.getTileId() != null && !activity.getTileId().equals("0")) {
								// find the tile notifications matching this activity
								ParseUser actUser = activity.getRemoteObject().getParseUser("user");
								// Notifications are matched on type, sender user id and tile id.
								List<ParseObject> filteredNotifications = filterNotifications(notifications, activity.getType(), actUser.getObjectId(), activity.getTileId());
								
								if (!filteredNotifications.isEmpty()) {
									DateTime createdAt = new DateTime(activity.getRemoteObject().getDate("createdAt"));
									
									for (ParseObject not : filteredNotifications) {
										DateTime notCreatedAt = new DateTime(not.getDate("createdAt"));
										// The value is positive when the notification is later
										// than the activity, so "< 1" matches notifications under
										// a second after it or any earlier one. For example, 0.5 s
										// after gives 0 (match) and 2 s after gives 2 (no match).
										// An unviewed match marks the activity unseen; nothing
										// here sets it back to false.
										int secBetween = Seconds.secondsBetween(createdAt, notCreatedAt).getSeconds();
										if (secBetween < 1 && !not.has("viewedOnTile")) {
											activity.setUnseen(true);
										}
									}
								}
							}
						}
					}
					// A new adapter is created for each result, so rows always reflect the latest
					// query.
					adapter = new WhirliiActivityAdapter(thisActivity, R.layout.whirlii_activity_view, activities);
					ListView listView = (ListView)findViewById(R.id.activity_list_view);
					listView.setAdapter(adapter);
				}
			}
		};
		
		WhirliiActivity.getActivityOfWhirlii(sphere, getActivitiesCallback);
	}
	
	
	/**
	 * Returns a new list of the notifications whose type value, sender id and tile id all equal
	 * the arguments; the source list is not changed, and an empty source gives an empty result.
	 */
	private List<ParseObject> filterNotifications (List<ParseObject> sourceNotifications, WhirliiNotifications.Type type, String userSenderId, String tileId) {
		List<ParseObject> filteredNotifications = new ArrayList<ParseObject>();
		
		for (ParseObject notification : sourceNotifications) {
			ParseUser userFrom = notification.getParseUser("userFrom");
			
			if (notification.getInt("type") == type.getValue() && userFrom.getObjectId().equals(userSenderId) && notification.getString("tileId").equals(tileId)) {
				filteredNotifications.add(notification);
			}
		}
		
		return filteredNotifications;
	}
		
	
	private class WhirliiActivityAdapter extends ArrayAdapter<WhirliiActivity> {
		private int rowLayoutResourceId;
		public WhirliiActivityAdapter(Context context, int layoutResourceId, List<WhirliiActivity> data) {
			super(context, layoutResourceId, data);
			
			rowLayoutResourceId = layoutResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			// Recycled rows are reused, and a row is inflated only when none is supplied.
			if (row == null) {
				LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
				if (inflater == null) {
					Log.d("msg", "inflater is null");
				}

				// attachToRoot is false because the ListView adds the returned row itself.
				row = inflater.inflate(rowLayoutResourceId, parent, false);
			}

			final WhirliiActivity whirliiActivity = getItem(position);

			TextView textView = (TextView)row.findViewById(R.id.activity_text);
			textView.setText(whirliiActivity.getFormatedText());
			
			// The typeface is set on both branches because rows are recycled; otherwise bold from
			// an unseen item would carry over to a reused row.
			if (whirliiActivity.isUnseen()) {
				textView.setTypeface(Typeface.DEFAULT_BOLD);
			}
			else {
				textView.setTypeface(Typeface.DEFAULT);
			}
			
			// A new listener is attached on every bind so it captures the item now shown in this
			// row.
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					// The tile index goes back to the caller under "selectedImageIndex", and the
					// screen closes.
					intent.putExtra("selectedImageIndex", whirliiActivity.getTileIndex());
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});

			return row;
		}
	}
}
