/*
 * Collects the sign-up form, checks the required fields in a fixed order and signs up Parse's
 * current user in the background. On success it moves to the sphere view or the sphere list,
 * depending on whether the launching intent carries an "origin" extra. The signup button is
 * disabled on each tap and enabled again on every path that ends without success. The progress bar
 * is shown just before the request and hidden when the callback or the exception handler ends it.
 * hideKeyboard is shared by the Up button, background touches and the success path.
 */
package com.teldarel.socialsphere.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.teldarel.socialsphere.DownloadProgressBar;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

public class SignupActivity extends BaseActivity {
	/**
	 * Protected so the sign-up callback can reach it through the captured activity reference; it
	 * starts hidden and is visible only while a request is pending.
	 */
	protected  DownloadProgressBar progressBar;
	private Button signupButton;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		Log.d("msg", "Signup onCreate " + getTaskId());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		progressBar = new DownloadProgressBar( (ProgressBar) findViewById(R.id.signup_progress_bar) );
		progressBar.hide();
		
	    signupButton = (Button) findViewById(R.id.signup_button);
	    
	    EditText firstName = (EditText) findViewById(R.id.signup_firstName);
	    // The keyboard is forced open only when the first-name field actually takes focus, so the
	    // form opens ready for typing.
	    if(firstName.requestFocus()) {
	    	this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	    }
	    
	    ActionBar actionBar = getActionBar();
	    // Up is not handled by parent navigation; onOptionsItemSelected turns it into a back
	    // press.
	    actionBar.setDisplayHomeAsUpEnabled(true);  
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.fake_menu, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		if (item.getItemId() == android.R.id.home) {
			Log.d("msg","Yes");
			hideKeyboard();
			// A synthesized BACK down/up pair runs the same back handling as the hardware key,
			// after the keyboard is closed.
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		else {
			// Returning false leaves every other item unconsumed.
			result = false;
		}
		
		return result;
	}
	
	protected void signup () {	
		EditText et_email = (EditText)findViewById(R.id.signup_email);
		EditText et_password = (EditText)findViewById(R.id.signup_password);
		EditText et_firstName = (EditText)findViewById(R.id.signup_firstName);
		EditText et_lastName = (EditText)findViewById(R.id.signup_lastName);
		EditText et_cellNumber = (EditText)findViewById(R.id.signup_cellNumber);
		
		String email = et_email.getText().toString().toLowerCase().trim();
		String password = et_password.getText().toString().trim();
		String firstName = et_firstName.getText().toString().trim();
		String lastName = et_lastName.getText().toString().trim();
		String cellNumber = et_cellNumber.getText().toString().trim();
		
		ImageView iv_firstName = (ImageView)findViewById(R.id.signup_firstNameWrongIcon);
		ImageView iv_lastName = (ImageView)findViewById(R.id.signup_lastNameWrongIcon);
		ImageView iv_email = (ImageView)findViewById(R.id.signup_emailWrongIcon);
		ImageView iv_password = (ImageView)findViewById(R.id.signup_passwordWrongIcon);
		
		// Fields are checked first name, last name, email, password, and the check stops at the
		// first empty one. Only that field's icon is shown; icons of later fields keep their old
		// visibility. Each failing branch re-enables the button that signupClick disabled.
		if (firstName.length() == 0) {
			iv_firstName.setVisibility(View.VISIBLE);
			enableSignupButton();
		}
		else {
			iv_firstName.setVisibility(View.INVISIBLE);
		
			if (lastName.length() == 0) {
				iv_lastName.setVisibility(View.VISIBLE);
				enableSignupButton();
			}
			else {
				iv_lastName.setVisibility(View.INVISIBLE);
			
				if ( email.length() == 0 ) {
					iv_email.setVisibility(View.VISIBLE);
					enableSignupButton();
				}
				else {
					iv_email.setVisibility(View.INVISIBLE);
				
					if (password.length() == 0) {
						iv_password.setVisibility(View.VISIBLE);
						enableSignupButton();
					}
					else {
						iv_password.setVisibility(View.INVISIBLE);
					
						// The fields are written onto the user returned by
						// ParseUser.getCurrentUser(), not onto a new ParseUser.
						final ParseUser user = ParseUser.getCurrentUser();
						final SignupActivity activity = this;
					
        				user.setUsername( email );
						user.setEmail( email );
						user.setPassword( password );
						user.put("firstName", firstName);
						user.put("lastName", lastName);
						// The cell number is optional and is only stored when non-empty.
						if (cellNumber.length() > 0) {
							user.put("cellNumber", cellNumber);
						}
						
						progressBar.show();
					
						try {
							user.signUpInBackground( new SignUpCallback() {
						
								public void done(ParseException e) {
									// The reply may arrive after the screen has gone; when
									// isActive() is false the callback returns without touching
									// the UI.
									if (! activity.isActive()) return;
					    			activity.progressBar.hide();
									
									if (e == null) {
										// Hooray! Let them use the app now.
										System.out.println("SignupCallback: login yes");
		    						
										hideKeyboard();
										
										// check what activity signed up and try to continue
										if (getIntent().hasExtra("origin")) {
											// signed up in Sphere View, return to the sphere view
											Intent myIntent = new Intent(activity, SphereViewOpenglES20Activity.class);
											// CLEAR_TOP finishes the activities above the target
											// when the target is already in the back stack, so
											// this screen does not stay behind it.
											myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(myIntent);
										}
										else {
											// signed up in Login, return to the sphere list
											Intent myIntent = new Intent(activity, SphereListActivity.class);
											myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(myIntent);
										}
									} 
									else {
										System.out.println("SignupCallback: login no");
										// Sign up didn't succeed. Look at the ParseException
										// to figure out what went wrong
										System.out.println(e.toString());
										
										Toast.makeText(getApplicationContext(), "Error signing up. Please try again", Toast.LENGTH_LONG).show();
										// A failed request re-enables the button so the user can
										// retry.
										enableSignupButton();
									}
								}
							});
						}
						catch(IllegalArgumentException ex) {
							// An IllegalArgumentException ends the attempt as a failed request
							// does, so the user can retry.
							Log.d("msg","aki " + ex);
							progressBar.hide();
							Toast.makeText(getApplicationContext(), "Error signing up. Please try again", Toast.LENGTH_LONG).show();
							enableSignupButton();
						}
					} // EditText is not empty
				} // EditText is not empty
			} // EditText is not empty
		} // EditText is not empty
	}
	
	public void signupClick (View arg0) {
		Log.d("msg", "signupClick");
		// Disabling before signup() stops repeated taps from starting a second request while one
		// is pending.
		disableSignupButton();
		signup();
	}
	
	public void cancelClick (View arg0) {
		// The caller is told the sign-up was cancelled; backToLoginTapped finishes with no result
		// set.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	private void enableSignupButton() {
		signupButton.setEnabled(true);
		// Enabled and clickable are always changed together.
		signupButton.setClickable(true);
	}
	
	private void disableSignupButton() {
		signupButton.setEnabled(false);
		signupButton.setClickable(false);
	}
	
	// Buttons click
	public void backToLoginTapped (View arg0) {
		finish();
	}
	
	
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		  // Only touches that no child view consumed reach here, so a tap on empty space closes
		  // the keyboard; ACTION_DOWN is claimed and every other action returns false.
		  Log.d("msg", "onTouchEvent");
		  
		  boolean result = false;
		  
		  switch(event.getActionMasked()) {
          		case MotionEvent.ACTION_DOWN:
          			hideKeyboard();
          			result = true;
          			break;
          			
          		default:
         			break;
         }
		 
		 return result;
	}
	
	protected void hideKeyboard () {
		  // The first-name field loses focus and its window token is used to hide the soft input
		  // for the whole window.
		  InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		  EditText et = (EditText)findViewById(R.id.signup_firstName);
		  et.clearFocus();
		  imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}
}
