/*
 * Shows the current user's spheres in a list, either the ones they own or the ones shared with
 * them, switched by two toggle buttons. Each load clears the list and fills it at once from the
 * local DAO. It then runs a Parse query in the background and merges the results by object id
 * before sorting and redrawing through populateListView. The inherited sphereList,
 * showingMySpheres and orderBy carry state between the tab handlers, the loaders and the
 * callbacks, and loadCount ensures that only the newest query's answer is applied. The activity
 * also supplies the two button actions for an exit confirmation dialog.
 */
package com.teldarel.socialsphere.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.OrderByType;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.SphereParseObjectUnion;
import com.teldarel.socialsphere.WhirliiConfirmationDialog;
import com.teldarel.socialsphere.WhirliiDialogActivity;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SphereListActivity extends SphereListVisualizationActivity implements
WhirliiDialogActivity {
	/**
	 * Dismissed by closeExitDialog, which checks it for null first.
	 */
	private WhirliiConfirmationDialog exitDialog;
	/**
	 * Built in setupExitDialogActions during onCreate and returned by getPositiveAction and
	 * getNegativeAction, so both listeners are null until onCreate has run.
	 */
	private View.OnClickListener quitApplication;
	private View.OnClickListener closeExitDialog;
	// Counts the loads started, so a query answering after a newer load has begun is dropped.
	private int loadCount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("SphereListActivity::onCreate");
		super.onCreate(savedInstanceState);
		// orderBy must be set before the first load, since both DAO reads take it.
		orderBy = OrderByType.DATE;
		setContentView(R.layout.activity_sphere_list);
		setSphereListView((ListView) findViewById(R.id.spherelist_list));
		setSphereListProgressBar((ProgressBar) findViewById(R.id.spherelist_progress_bar));
		hideSphereListProgressBar();
		setupExitDialogActions();
		// Starting on the owned tab means the first onResume loads owned spheres.
		showingMySpheres = true;
		// The back arrow appears only when the starting intent carries showBackButton set to true.
		if (getIntent().hasExtra("showBackButton") && getIntent().getBooleanExtra("showBackButton", false)) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

	}

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list after returning from another screen. Each
        // call bumps loadCount, so a query still pending from before is dropped.
        loadSpheres();
    }

    public void myAlbumsTapped(View view) {
		// The guard makes a tap on the already active tab do nothing. Switching swaps the two
		// buttons' backgrounds and text colours before reloading.
		if (!showingMySpheres) {
			Button myAlbumsBut = (Button) findViewById(R.id.sphere_list_my_albums_btn);
			Button friendsAlbumsBut = (Button) findViewById(R.id.sphere_list_friends_albums_btn);
			myAlbumsBut.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_my_albums_on));
			myAlbumsBut.setTextColor(Color.WHITE);
			friendsAlbumsBut.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_invited_albums_off));
			friendsAlbumsBut.setTextColor(getResources().getColor(R.color.darkGreen));
			showingMySpheres = true;
			loadSpheres();
		}
	}

	/**
	 * Unlike myAlbumsTapped, this has no guard, so every tap restyles the buttons and starts a
	 * fresh shared load.
	 */
	public void friendsAlbumsTapped(View view) {
		Button myAlbumsBut = (Button) findViewById(R.id.sphere_list_my_albums_btn);
		Button friendsAlbumsBut = (Button) findViewById(R.id.sphere_list_friends_albums_btn);
		myAlbumsBut.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_my_albums_off));
		myAlbumsBut.setTextColor(getResources().getColor(R.color.darkGreen));
		friendsAlbumsBut.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_invited_albums_on));
		friendsAlbumsBut.setTextColor(Color.WHITE);
		showingMySpheres = false;
		loadSpheres();
	}

	/**
	 * Empties the list and the view right away so old rows are not shown while the chosen tab's
	 * loader runs. showingMySpheres picks which loader runs.
	 */
	public void loadSpheres() {
		if (sphereList != null) sphereList.clear();
		clearListView();
		if (showingMySpheres)
			loadOwnedSpheres();
		else
			loadSharedSpheres();
	}

	private void loadLocalOwnedSpheres () {
		// Local rows go in first so the remote merge can match against them. A null result leaves
		// the list empty and skips the redraw.
		List<Sphere> localSpheres = AppSingleton.getSingleton().getSphereDAO().getOwnedSpheres(orderBy);
		if (localSpheres != null) {
			for (Sphere sphere : localSpheres) {
				sphereList.add(new SphereParseObjectUnion(sphere));
			}
			populateListView();
		}
		

	}

	private void loadLocalSharedSpheres(String friendUserId) {
		List<Sphere> spheres = AppSingleton.getSingleton().getSphereDAO().getSharedSpheres(orderBy, friendUserId);
		if (spheres != null) {
			for (Sphere sphere : spheres) {
				sphereList.add(new SphereParseObjectUnion(sphere));
			}
			populateListView();
		}		
	}

	/**
	 * Scans the list in order and returns the first union whose sphere has a non-null object id
	 * equal to remoteSphere's, or null when none matches. Unions without a sphere or an id are
	 * skipped.
	 */
	private SphereParseObjectUnion findByRemoteSphere (ParseObject remoteSphere) {
		SphereParseObjectUnion union;
		Iterator<SphereParseObjectUnion> iterator = sphereList.iterator();
		while (iterator.hasNext()) {
			union = iterator.next();
			if (union.getSphere() != null && union.getSphere().getObjectId() != null && union.getSphere().getObjectId().equals(remoteSphere.getObjectId())) {
				return union;
			}
		}
		return null;
	}
    
	public void loadOwnedSpheres() {
	    Log.d("msg", "loadOwnedSpheres");
		showingMySpheres = true;
		showSphereListProgressBar();
		if (sphereList != null) {
			sphereList.clear();
		} else
			sphereList = new ArrayList<SphereParseObjectUnion>();
		loadLocalOwnedSpheres();
		// The number is taken after the local rows are in place and ties the callback below to
		// this call. For example, if load 1 is pending when a tab switch starts load 2, load 1's
		// answer sees 1 != 2 and returns.
		final int load = ++loadCount;
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
				"SphereEntity_test");
        // Needs a logged-in user, since getCurrentUser() is dereferenced directly. The query
        // returns only this user's spheres, newest update first, at most 100 rows.
        query.whereEqualTo("owner", ParseUser.getCurrentUser().getObjectId());
        query.setLimit(100);
        query.addDescendingOrder("updatedAt");
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> ownedSpheres, ParseException e) {
				// The query can finish after the activity has gone away, or after a tab switch or
				// resume has started a newer load; touching the list then would mix stale rows in.
				if (!isActive() || load != loadCount) return;
				if (e == null) {
					System.out.println("Object return without additional filtering: " + ownedSpheres.size());
					// remote spheres already loaded locally only get their counters refreshed
					remoteLoop:
					for (ParseObject sphere : ownedSpheres) {
						for (SphereParseObjectUnion sphereUnion : sphereList) {
							if ((sphereUnion.getSphere() != null) && (sphereUnion.getSphere().getObjectId() != null) && (sphereUnion.getSphere().getObjectId().equals(sphere.getObjectId()))) {
								sphereUnion.getSphere().setNumImages(sphere.getInt("numimages"));
								sphereUnion.getSphere().setUpdatedAt(sphere.getUpdatedAt());
								continue remoteLoop;
							}
						}
						sphereList.add(new SphereParseObjectUnion(sphere));
					}
					System.out.println("After filtering: " + sphereList.size());
					// populateListView sorts the merged rows, so the order in which local and
					// remote items were added does not matter.
					populateListView();
				} else {
					System.out.println("Error getting spheres");
					System.out.println(e.toString());
				}
				// The progress bar is hidden on both success and failure. It stays visible only
				// when the activity is inactive or a newer load will hide it.
				hideSphereListProgressBar();
			}
		});
	}

	/**
	 * Both overloads set showingMySpheres to false before loading, which keeps the tab flag in
	 * step with the list being shown.
	 */
	private void showSharedSpheres() {
		showSharedSpheres(null);
	}

	private void showSharedSpheres(String friendUserId) {
		if (friendUserId != null) Log.d("msg", "Showing spheres of friend " + friendUserId);
		showingMySpheres = false;
		loadSharedSpheres(friendUserId);
	}

	protected void loadSharedSpheres() {
		loadSharedSpheres(null);
	}

	/**
	 * Follows the same local-then-remote sequence as loadOwnedSpheres. It shares loadCount with
	 * that method, so owned and shared loads each discard the other's stale answers.
	 */
	protected void loadSharedSpheres(String friendUserId) {
        Log.d("msg", "loadSharedSpheres");
		showSphereListProgressBar();
		//clear local cache
		if (sphereList != null) {
			sphereList.clear();
		} else
			sphereList = new ArrayList<SphereParseObjectUnion>();
		loadLocalSharedSpheres(friendUserId);
		final int load = ++loadCount;
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
		"SphereEntity_test");
        query.addDescendingOrder("updatedAt");
		// StringUtils.isEmpty treats a null id and an empty id alike, so both show spheres of
		// every other owner, while a non-empty id narrows the query to that friend.
		if (!StringUtils.isEmpty(friendUserId)) {
			query.whereEqualTo("owner", friendUserId);
		}
		else {
			query.whereNotEqualTo("owner", ParseUser.getCurrentUser()
					.getObjectId());
		}
		// whereContainsAll with this one-element list keeps only spheres whose sharedUsers array
		// holds the current user.
		ArrayList<ParseUser> collection = new ArrayList<ParseUser>();
		collection.add(ParseUser.getCurrentUser());
		query.whereContainsAll("sharedUsers", collection);
		query.setLimit(100);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> sharedSpheres, ParseException e) {
				if (!isActive() || load != loadCount) return;
				if (e == null) {
					System.out.println("Object return without additional filtering: " + sharedSpheres.size());
					// remote spheres already loaded locally only get their counters refreshed
					remoteLoop:
					for (ParseObject sphere : sharedSpheres) {
						for (SphereParseObjectUnion sphereUnion : sphereList) {
							if ((sphereUnion.getSphere() != null) && (sphereUnion.getSphere().getObjectId() != null) && (sphereUnion.getSphere().getObjectId().equals(sphere.getObjectId()))) {
								sphereUnion.getSphere().setNumImages(sphere.getInt("numimages"));
								sphereUnion.getSphere().setUpdatedAt(sphere.getUpdatedAt());
								continue remoteLoop;
							}
						}
						sphereList.add(new SphereParseObjectUnion(sphere));
					}
					System.out.println("After filtering: " + sphereList.size());
					populateListView();
				} else {
					System.out.println("Error getting spheres");
					System.out.println(e.toString());
				}
				hideSphereListProgressBar();
			}

		});
	}


	public void newSphereClick(View view) {
		// No result is awaited; coming back to this screen triggers onResume, which reloads the
		// list.
		Intent intent = new Intent(this, UnifiedCameraActivity.class);
		intent.putExtra("isNewSphere", true);
		startActivity(intent);
	}

	public void deleteSphere(Sphere sphere) {
		// Spheres without a remote object are left alone. For the others, only the server copy is
		// deleted and the outcome is only printed; sphereList and the view are not changed here.
		if (sphere.getRemoteObject() != null) {
		sphere.getRemoteObject().deleteInBackground(new DeleteCallback() {

			@Override
			public void done(ParseException e) {
				System.out.println("delete in background done");
				if (e == null) {
					System.out.println("with success");
				} else {
					System.out.println("with problems");
				}

			}
		});
	}}

	private void setupExitDialogActions() {
		final SphereListActivity activity = this;
		quitApplication = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flags clear the whole task and start InitialActivity fresh with EXIT set to
				// true. finish() then closes this activity as well.
				Intent intent = new Intent(getApplicationContext(), InitialActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("EXIT", true);
				activity.startActivity(intent);
				finish();
			}
		};

		closeExitDialog = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If no dialog has been assigned, the tap does nothing.
				if (activity != null && activity.exitDialog != null) {
					activity.exitDialog.dismiss();
				}
			}
		};
	}

	@Override
	public View.OnClickListener getPositiveAction() {
		return this.quitApplication;
	}

	@Override
	public View.OnClickListener getNegativeAction() {
		return this.closeExitDialog;
	}

	@Override public void onBackPressed() {
		Log.d("msg", "SphereListActivity::onBackPressed");
        super.onBackPressed();
	}

    @Override
    protected void populateListView() {
        // An empty or missing list gets clearListView(true) before the parent redraw. A non-empty
        // one is sorted in place with dateComparator, so every redraw shows rows in that order
        // however they were added.
        if (sphereList == null || sphereList.isEmpty()) {
            Log.d("msg", "PopulateListView:: list is empty");
            clearListView(true);
        } else {
            Log.d("msg", "PopulateListView:: list is not empty " + sphereList.size());
            Collections.sort(sphereList, SphereParseObjectUnion.dateComparator);
        }
        super.populateListView();
    }

    /**
     * Which tab is shown. It is read by loadSpheres and myAlbumsTapped, and written by the tab
     * handlers and the loaders.
     */
    protected boolean showingMySpheres;
    protected OrderByType orderBy;

    /**
     * Receives the bitmap for a row once loadThumb has it. The adapter checks that the row still
     * belongs to that position before using it.
     */
    interface LoadThumbCallback {
        void done(Bitmap thumb);
    }
}
