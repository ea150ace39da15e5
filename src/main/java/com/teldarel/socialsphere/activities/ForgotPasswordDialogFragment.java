/*
 * Builds the reset dialog in onCreateDialog and, once it is shown, wires its Ok button to
 * requestReset in onStart. requestReset trims and lower-cases the address, rejects an empty one
 * and sends the request through Parse in the background. The callback then either dismisses the
 * dialog or shows a toast and leaves it open for another try. emailText and isSending are shared
 * between the dialog, the button and the callback.
 */
package com.teldarel.socialsphere.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.teldarel.socialsphere.R;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

/**
 * Asks for the account's email and has Parse send a password reset mail to it. The dialog stays
 * open while the address is empty or unknown, so it can be corrected.
 */
public class ForgotPasswordDialogFragment extends DialogFragment {

	protected EditText emailText;
	/**
	 * True while a reset request is in flight, so further Ok taps are ignored until the Parse
	 * callback clears it.
	 */
	protected boolean isSending;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_forgot_password, null);
		emailText = (EditText) v.findViewById(R.id.forgot_dialog_email);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.forgot)
			.setView(v)
			// The listener is replaced in onStart, so Ok does not always close the dialog.
			.setPositiveButton(R.string.ok, null)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d("msg", "Forgot password cancelled");
				}
			});

		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		// getButton returns the button only once the dialog is shown, which is why this is done in
		// onStart. A listener set on the button view itself skips AlertDialog's automatic dismiss,
		// so the dialog closes only when requestReset dismisses it.
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					requestReset();
				}
			});
		}
	}

	protected void requestReset() {
		if (isSending) return;

		// Emails are stored lower-cased and trimmed, as SignupActivity does.
		final String email = emailText.getText().toString().toLowerCase().trim();

		// Checked after trimming, so an address of only spaces counts as empty; no request is sent
		// and isSending stays false.
		if (email.length() == 0) {
			Toast.makeText(getActivity(), R.string.please_enter_email, Toast.LENGTH_LONG).show();
			return;
		}

		isSending = true;
		// The application context is taken now so the callback's toasts can still be shown after
		// the dialog has been dismissed or the fragment detached.
		final Context appContext = getActivity().getApplicationContext();

		ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
			@Override
			public void done(ParseException e) {
				// Cleared on success and on error alike, so after an error the user can correct
				// the address and press Ok again.
				isSending = false;

				if (e == null) {
					Log.d("msg", "Password reset requested for " + email);
					Toast.makeText(appContext, "An email to reset your password was sent to " + email, Toast.LENGTH_LONG).show();
					// hideKeyboard and dismiss need an attached activity; if the fragment was
					// detached while the request ran, only the toast is shown.
					if (isAdded()) {
						hideKeyboard();
						dismiss();
					}
				}
				else {
					Log.d("msg", "Password reset error: " + e);
					// An unknown address: EMAIL_NOT_FOUND from the hosted service, OBJECT_NOT_FOUND from parse-server
					if (e.getCode() == ParseException.EMAIL_NOT_FOUND || e.getCode() == ParseException.OBJECT_NOT_FOUND
							|| e.getCode() == ParseException.INVALID_EMAIL_ADDRESS) {
						Toast.makeText(appContext, R.string.please_enter_email, Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(appContext, "Error requesting a new password. Please try again", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	private void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
	}
}
