/*
 * Shows a confirmation dialog whose title, message and two button labels are string resource ids
 * taken from the fragment arguments, and whose button click handlers come from the hosting
 * activity through WhirliiDialogActivity. setupDialog has to run before the fragment is shown,
 * because onCreateView reads every id from the arguments bundle and casts the host activity to
 * that interface.
 */
package com.teldarel.socialsphere;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class WhirliiConfirmationDialog extends DialogFragment {

	public final static String TITLE_TEXT_ID 			= "titleTextId";
	public final static String MESSAGE_TEXT_ID			= "messageTextId";

	public final static String POSITIVE_BUTTON_TEXT_ID	= "positiveButtonTextId";
	public final static String NEGATIVE_BUTTON_TEXT_ID	= "negativeButtonTextId";

	/**
	 * Keeping the ids in the arguments bundle rather than in fields lets the framework restore
	 * them when the fragment is recreated, for example after rotation.
	 */
	public void setupDialog(int titleTextId, int messageTextId, int positiveButtonTextId, int negativeButtonTextId) {
		Bundle args = new Bundle();

		args.putInt(TITLE_TEXT_ID, titleTextId);
		args.putInt(MESSAGE_TEXT_ID, messageTextId);
		args.putInt(POSITIVE_BUTTON_TEXT_ID, positiveButtonTextId);
		args.putInt(NEGATIVE_BUTTON_TEXT_ID, negativeButtonTextId);

		this.setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title style drops the platform title bar, since the inflated layout carries its
		// own title view.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The host activity must implement WhirliiDialogActivity; any other activity makes this
		// cast throw ClassCastException.
		WhirliiDialogActivity wda = (WhirliiDialogActivity) this.getActivity();

		// Text resource ids come from the argument bundle
		Bundle args = this.getArguments();

		View view = inflater.inflate(R.layout.whirlii_confirmation_dialog, container, false);

		// Title
		TextView titleView = (TextView) view
				.findViewById(R.id.dialog_title);
		titleView.setText(args.getInt(TITLE_TEXT_ID));

		// Message
		TextView msgView = (TextView) view.findViewById(R.id.dialog_message);
		msgView.setText(args.getInt(MESSAGE_TEXT_ID));

		// Positive Button
		Button positiveButton = (Button) view.findViewById(R.id.positive_button);
		positiveButton.setText(args.getInt(POSITIVE_BUTTON_TEXT_ID));
		positiveButton.setOnClickListener(wda.getPositiveAction());

		// Negative Button
		Button negativeButton = (Button) view.findViewById(R.id.negative_button);
		negativeButton.setText(args.getInt(NEGATIVE_BUTTON_TEXT_ID));
		negativeButton.setOnClickListener(wda.getNegativeAction());

		return view;
	}
}
