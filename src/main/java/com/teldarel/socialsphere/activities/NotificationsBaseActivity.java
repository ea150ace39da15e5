package com.teldarel.socialsphere.activities;

import android.os.Bundle;

import com.teldarel.socialsphere.DownloadProgressBar;
import com.teldarel.socialsphere.R;
import com.parse.ParseObject;

import java.util.List;

/**
 * Screen listing the current user's notifications. Subclasses fetch them in loadData, which runs
 * on every resume so rows opened meanwhile show as seen; opening a row's album may need the
 * sphere download this class inherits.
 */
public abstract class NotificationsBaseActivity extends BaseJoinCodeActivity implements NotificationsActivityInterface {
	protected DownloadProgressBar progressBar;
	protected List<ParseObject> notifications;
	protected WhirliiNotificationAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_notifications);

		// The bar is looked up in the content view, so setContentView must come first.
		progressBar = DownloadProgressBar.instantiateFromView(findViewById(android.R.id.content));
		// Hidden until a sphere download starts.
		progressBar.hide();
		setProgressBar(progressBar);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume also runs right after onCreate, so the first load happens here, not in
		// onCreate.
		loadData();
	}

	@Override
	public abstract void loadData();
}
