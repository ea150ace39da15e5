/*
 * Notifications screen that fetches all notifications in the background and binds them to its
 * list. loadData shows the progress bar, and the callback does nothing unless the activity is
 * still active. Otherwise it hides the bar and then logs the error, fills the list and title, or
 * sets a zero title when no list comes back.
 */
package com.teldarel.socialsphere.activities;

import android.util.Log;
import android.widget.ListView;

import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.WhirliiNotifications;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

public class NotificationsActivity extends NotificationsBaseActivity {

	@Override
	public void loadData() {
		
		progressBar.show();
		final NotificationsActivity activity = this;
		WhirliiNotifications.getAllNotifications(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> result, ParseException exception) {
				// Results arriving after the activity stops being active are ignored, so no views
				// of a finished screen are touched.
				if (activity.isActive()) {
					progressBar.hide();
					if (exception != null) {
						Log.d("msg", "Error in getAllNotifications " + exception);
					}
					else if (result != null) {
						// A list of 3 gives the title "3 notifications"; an empty but non-null
						// list gives "0 notifications" rather than the null branch's title.
						activity.setTitle(result.size() + " notifications");
						// Keeps the list and adapter in inherited fields; each load replaces any
						// earlier adapter.
						activity.notifications = result;
						activity.adapter = new WhirliiNotificationAdapter(activity, R.layout.whirlii_notifications_view_relative, activity.notifications);
						ListView listView = (ListView)findViewById(R.id.notifications_list_view);
						listView.setAdapter(activity.adapter);
					}
					else {
						activity.setTitle("Notifications(0)");											
					}
				}
			}
		});
	}
}
