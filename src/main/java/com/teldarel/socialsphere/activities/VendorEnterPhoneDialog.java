/*
 * Shows a dialog fragment without a title that asks for a name and a phone number, and hands both
 * to a delegate when OK is tapped. onCreateView inflates the layout, wires the cancel and OK
 * buttons, and then stores the two text fields. The OK handler checks the name first and then the
 * phone, showing an error label for the first empty one. Only when both are filled does it hide
 * the keyboard, call the delegate and dismiss. If no delegate is set, OK still dismisses but the
 * values go nowhere.
 */
package com.teldarel.socialsphere.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.teldarel.socialsphere.R;

public class VendorEnterPhoneDialog extends DialogFragment {

	//Subviews
	protected EditText nameText;
	protected EditText phoneText;

	/**
	 * Implemented by the host, which receives the raw text of both fields with no trimming or
	 * format check.
	 */
	public interface VendorEnterPhoneDialogDelegate {

		public void vendorEnterPhoneDialogOnOkTapped(String name, String phone);
	}

	//Members
	protected VendorEnterPhoneDialogDelegate delegate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Dialog without a title
		int style = DialogFragment.STYLE_NO_TITLE;
		// A theme of zero selects the default theme for the chosen style.
		setStyle(style, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout to use as dialog or embedded fragment
		View v = inflater.inflate(R.layout.dialog_vendor_user_phone, container, false);

		// Setup cancel button
		Button cancelBut = (Button) v.findViewById(R.id.dialog_vendor_user_phone_cancel_but);
		cancelBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.d("msg", "Cancel tapped");

				// Dismisses without calling the delegate, so the host hears nothing on cancel.
				dismiss();
			}
		});

		// Setup ok button
		Button okBut = (Button) v.findViewById(R.id.dialog_vendor_user_phone_ok_but);
		okBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.d("msg", "Ok Tapped");

				//Validate
				//Verify we have name
				if( nameText.getText() == null || nameText.getText().length() == 0 )
				{
					// An empty name shows its error and ends the handler here, so the phone field
					// isn't checked until the name passes.
					v.findViewById(R.id.dialog_vendor_user_name_error).setVisibility(View.VISIBLE);
				}
				else
				{
					v.findViewById(R.id.dialog_vendor_user_name_error).setVisibility(View.GONE);

					//Verify we have phone number
					if( phoneText.getText() == null || phoneText.getText().length() == 0 )
					{
						v.findViewById(R.id.dialog_vendor_user_phone_error).setVisibility(View.VISIBLE);
					}
					else
					{
						v.findViewById(R.id.dialog_vendor_user_name_error).setVisibility(View.GONE);

                         //Hide keyboard
                        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden through the phone field's window token before
                        // dismiss removes the view.
                        mgr.hideSoftInputFromWindow(phoneText.getWindowToken(),0);
                        
						//Send back and dismiss
						if( delegate != null )
						{
							delegate.vendorEnterPhoneDialogOnOkTapped(nameText.getText().toString(), phoneText.getText().toString());
						}

						dismiss();
					}
				}
			}
		});

		// The fields are looked up after the listeners are set. This works because the listeners
		// read them only when clicked, and by then they are assigned.
		this.nameText = (EditText) v.findViewById(R.id.dialog_vendor_user_phone_name_edit_text);
		this.phoneText = (EditText) v.findViewById(R.id.dialog_vendor_user_phone_edit_text);

		return v;
	}
    
    @Override
     public void onStop() {
        super.onStop();
        
        Log.d("msg", "VendorEnterPhoneDialog::onStop");
    }
    
	/**
	 * Null is accepted and just suppresses the callback on OK.
	 */
	public void setDelegate(VendorEnterPhoneDialogDelegate _delegate) {
		this.delegate = _delegate;
	}
}
