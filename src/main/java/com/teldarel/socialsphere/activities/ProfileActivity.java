/*
 * onCreate fills the name field from the current ParseUser's firstName and lastName and starts
 * loadProfileImage. Save in the action bar runs saveProfile, which validates and splits the name
 * and saves the user in the background. Up is turned into a Back press. The code calls
 * ParseUser.getCurrentUser directly, so a signed-in user is required.
 */
package com.teldarel.socialsphere.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.teldarel.socialsphere.ImageLoader;
import com.teldarel.socialsphere.ImageLoaderParams;
import com.teldarel.socialsphere.R;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Profile of the signed-in user: shows the profile picture and the name, and Save stores the
 * edited name (first word as firstName, the rest as lastName).
 */
public class ProfileActivity extends BaseActivity {
	private ImageView profileImageView;
	private EditText nameText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);
		setTitle(R.string.title_activity_profile);

		profileImageView = (ImageView)findViewById(R.id.profile_img);
		nameText = (EditText)findViewById(R.id.profile_name);

		ParseUser user = ParseUser.getCurrentUser();
		// getFullName joins with a space and trims, so a user with only a first name shows "Ann",
		// not "Ann ".
		nameText.setText(getFullName(user));

		loadProfileImage(user);

		if (hasActionBar()) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionbar_profile, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (item.getItemId() == R.id.action_save) {
			saveProfile();
		}
		else if (item.getItemId() == android.R.id.home) {
			// Up behaves as Back
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// A full press, down then up, is sent so Up goes through the same Back handling as the
			// hardware key.
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Shows the blank avatar until the user's profileImage (if any) has been downloaded.
	 */
	protected void loadProfileImage(ParseUser user) {
		profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.blank_profile_img_2));

		ParseFile image = user.getParseFile("profileImage");
		if (image != null) {
			final ProfileActivity activity = this;
			image.getDataInBackground(new GetDataCallback() {
				@Override
				public void done(byte[] data, ParseException e) {
					// A download that finishes after the screen has started closing is dropped
					// without decoding.
					if (activity.isFinishing()) return;
					if (e != null) {
						Log.d("msg", "Error loading profile image: " + e);
					}
					else if (data != null) {
						ImageLoader imgLoader = new ImageLoader(profileImageView);
						imgLoader.execute(new ImageLoaderParams(data));
					}
				}
			});
		}
	}

	protected void saveProfile() {
		String name = nameText.getText().toString().trim();

		// An empty name is not saved.
		if (name.length() == 0) {
			Toast.makeText(this, R.string.error_save_profile, Toast.LENGTH_LONG).show();
			return;
		}

		String firstName = name;
		String lastName = "";
		// The name is already trimmed, so a space is never at index 0. For example, "Mary Ann
		// Smith" gives firstName "Mary" and lastName "Ann Smith". A single word gives an empty
		// lastName, which replaces any earlier one.
		int space = name.indexOf(' ');
		if (space > 0) {
			firstName = name.substring(0, space);
			lastName = name.substring(space + 1).trim();
		}

		hideKeyboard();

		ParseUser user = ParseUser.getCurrentUser();
		user.put("firstName", firstName);
		user.put("lastName", lastName);

		final ProfileActivity activity = this;
		user.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					Log.d("msg", "Profile saved");
					Toast.makeText(activity, R.string.profile_saved, Toast.LENGTH_SHORT).show();
				}
				else {
					Log.d("msg", "Error saving profile: " + e);
					Toast.makeText(activity, R.string.error_save_profile, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private String getFullName(ParseUser user) {
		String firstName = user.getString("firstName");
		String lastName = user.getString("lastName");
		// Null fields become empty strings, so a user with neither field gets "" after the trim.
		String name = (firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "");
		return name.trim();
	}

	private void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(nameText.getWindowToken(), 0);
	}
}
