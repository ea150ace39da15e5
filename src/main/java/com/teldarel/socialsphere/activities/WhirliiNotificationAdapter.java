/*
 * Shows a list of notification objects and reacts to taps on them. getView binds each row by
 * mapping the stored type code to an icon (getIconResId) and a sentence (getText, which gets the
 * sender from getSenderName), and gives the row a click listener that calls openNotification. The
 * notification objects themselves are the shared state: openNotification marks one as viewed and
 * then calls notifyDataSetChanged, so the next getView reads it through isViewed and drops the
 * bold. It then opens the album through AppSingleton when the local DAO has it, or fetches it in
 * the background and hands it to the activity. The adapter must be created with an Activity
 * context, and taps need a BaseJoinCodeActivity.
 */
package com.teldarel.socialsphere.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.DateUtils;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.WhirliiNotifications;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * One row per Notification object: an icon for its type, its text and its age. Unseen rows are
 * bold. Tapping a row marks it as viewed and opens its album, downloading it first when it is not
 * on the device.
 */
public class WhirliiNotificationAdapter extends ArrayAdapter<ParseObject> {
	/**
	 * Layout inflated for each new row; getView recycles it through convertView afterwards.
	 */
	private int rowLayoutResourceId;

	public WhirliiNotificationAdapter(Context context, int layoutResourceId, List<ParseObject> data) {
		super(context, layoutResourceId, data);

		rowLayoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			// The cast fails with a ClassCastException unless the adapter was built with an
			// Activity as its context.
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			row = inflater.inflate(rowLayoutResourceId, parent, false);
		}

		final ParseObject notification = getItem(position);
		WhirliiNotifications.Type type = WhirliiNotifications.Type.fromInt(notification.getInt("type"));

		ImageView iconView = (ImageView) row.findViewById(R.id.notification_icon);
		TextView descriptionView = (TextView) row.findViewById(R.id.notification_description);
		TextView ageView = (TextView) row.findViewById(R.id.notification_age);

		iconView.setImageResource(getIconResId(type));
		descriptionView.setText(getText(notification, type));

		String age = DateUtils.getFormattedShortDiffBetweenDateAndNow(notification.getCreatedAt());
		// A null age is shown as an empty string, so a recycled row never keeps the age of the
		// item it showed before.
		ageView.setText(age != null ? age : "");

		// Recycled rows are reused, so the typeface is set on every call.
		if (isViewed(notification)) {
			descriptionView.setTypeface(Typeface.DEFAULT);
		}
		else {
			descriptionView.setTypeface(Typeface.DEFAULT_BOLD);
		}

		// A new listener is set on each bind, so a recycled row opens the notification now at this
		// position, not the one it held earlier.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openNotification(notification);
			}
		});

		return row;
	}

	protected void openNotification(ParseObject notification) {
		Log.d("msg", "Notification tapped: " + notification.getObjectId());

		if (!isViewed(notification)) {
			// notifyDataSetChanged rebinds the visible rows, so isViewed is read again and this
			// row is redrawn without bold.
			WhirliiNotifications.markNotificationAsViewed(notification);
			notifyDataSetChanged();
		}

		String sphereObjectId = notification.getString("sphere_id");
		if (sphereObjectId == null) {
			Log.d("msg", "Notification without sphere_id");
			return;
		}

		// Unlike the layout inflater above, opening needs this subclass; a plain Activity context
		// fails here with a ClassCastException.
		final BaseJoinCodeActivity activity = (BaseJoinCodeActivity) getContext();

		// A sphere already in the local DAO opens at once, with no network call.
		Sphere localSphere = AppSingleton.getSingleton().getSphereDAO().getSphere(sphereObjectId);
		if (localSphere != null) {
			Log.d("msg", "We already have this sphere");
			AppSingleton.getSingleton().goTo3DView(localSphere, activity);
		}
		else {
			ParseQuery<ParseObject> remoteQuery = ParseQuery.getQuery("SphereEntity_test");
			remoteQuery.getInBackground(sphereObjectId, new GetCallback<ParseObject>() {
				@Override
				public void done(ParseObject sphereRemote, ParseException e) {
					// The fetch can finish after the activity has gone; then neither the open nor
					// the error toast happens.
					if (!activity.isActive()) return;
					if (e == null) {
						activity.downloadAndOpenWhirlii(sphereRemote, false);
					}
					else {
						Log.d("msg", "Error loading the sphere of a notification: " + e);
						Toast.makeText(activity, R.string.error_open_sphere, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	private boolean isViewed(ParseObject notification) {
		// Only the value 1 counts as viewed; any other value shows the row as unseen.
		return notification.getInt("viewed") == 1;
	}

	/**
	 * The sender's name as stored on the notification, or from the included sender, or "A friend".
	 */
	private String getSenderName(ParseObject notification) {
		String firstName = notification.getString("userFrom_firstName");
		String lastName = notification.getString("userFrom_lastName");

		// The userFrom pointer is read only when its data was fetched and holds a first name; a
		// pointer that was not fetched has no fields to read.
		if (firstName == null) {
			ParseUser userFrom = notification.getParseUser("userFrom");
			if (userFrom != null && userFrom.isDataAvailable() && userFrom.has("firstName")) {
				firstName = userFrom.getString("firstName");
				lastName = userFrom.getString("lastName");
			}
		}

		if (firstName == null) {
			return "A friend";
		}

		// With first name "Ann" and no last name this gives "Ann ", trimmed to "Ann".
		String name = firstName + " " + (lastName != null ? lastName : "");
		return name.trim();
	}

	private String getText(ParseObject notification, WhirliiNotifications.Type type) {
		String name = getSenderName(notification);
		String sphereName = notification.getString("sphere_name");
		// An empty sphere name still builds a sentence, e.g. "Bob commented on  album" with a
		// double space.
		if (sphereName == null) {
			sphereName = "";
		}

		String text;
		switch (type) {
			case ADD_TILES:
				text = name + " added tiles to " + sphereName + " album";
				break;
			case ATTACHED_MEDIA:
				text = name + " attached a voice note on " + sphereName + " album";
				break;
			case CHAT_MSG:
				text = name + " posted a chat message on " + sphereName + " album";
				break;
			case COMMENT:
				text = name + " commented on " + sphereName + " album";
				break;
			case SHARE_WHIRLII:
				text = name + " shared the " + sphereName + " album with you";
				break;
			// Any type not listed above, and there is at least one, gets this generic sentence.
			default:
				text = name + " updated the " + sphereName + " album";
				break;
		}
		return text;
	}

	private int getIconResId(WhirliiNotifications.Type type) {
		int iconResId;
		switch (type) {
			case ADD_TILES:
				iconResId = R.drawable.notifications_add_icon;
				break;
			case ATTACHED_MEDIA:
				iconResId = R.drawable.notifications_audio_icon;
				break;
			case CHAT_MSG:
				iconResId = R.drawable.notifications_chat_icon;
				break;
			case COMMENT:
				iconResId = R.drawable.notifications_comment_icon;
				break;
			// SHARE_WHIRLII has no case of its own here, so it shares this sphere icon with every
			// unlisted type.
			default:
				iconResId = R.drawable.notification_sphere_icon;
				break;
		}
		return iconResId;
	}
}
