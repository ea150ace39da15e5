package com.teldarel.socialsphere.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is an activity for share options and sharing code.
 */
public class ShareSphereMainActivity extends ShareBaseActivity {

	/**
	 * Hides the base class field; both are set from the same singleton call.
	 */
	protected Sphere sphere;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_sphere_main);
		
		// Load current sphere model from singleton
		this.sphere = AppSingleton.getSingleton().getSphereDataObject();
		
		// Phone number editText handler
        EditText editTxt = (EditText) findViewById(R.id.share_sphere_main_phone_num);
        editTxt.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	boolean handled = false;
            	if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
            		ShareSphereMainActivity.this.shareTapped(null);
            		handled = true;
            	}
            	return handled;
            }
        });
        
        // Load the access codes
        TextView albumCodeLbl = (TextView) findViewById(R.id.share_sphere_main_album_code);

        // Without a token, the label keeps the text it has in the layout.
        if(this.sphere.getRemoteObject().has("token")) {
        
	        String code = this.sphere.getRemoteObject().getParseObject("token").getString("shareCode");
	        albumCodeLbl.setText("Album Code is " + code);
        }
        
        // Show the back button at top left
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.fake_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// NOTE: This is a very dirty way of giving the BACK functionality to the back button
    	// placed in the action bar. I create two KEY events so when Android simulate user tapped the 
    	// back button of the device and consequentelly, react by going back to previous activity (in this case, 
    	// back back to my sphere main activity).
		boolean consumed = true;
		
        if (item.getItemId() == android.R.id.home) {
        	Log.d("msg", "Yes");
        	this.hideKeyboard();
        	this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));  
        	this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); 
        }
        else consumed = false;
        
        return consumed;
    }
	
    /**
     * A typed number becomes a phone-contact row named "A friend" with no contactId. After the
     * invite dialog, its invite lookup therefore uses -1.
     */
    public void shareTapped(View view) { 
    	
        EditText editTxt = (EditText) findViewById(R.id.share_sphere_main_phone_num);
        if(editTxt.getText().length() > 0) {
        	
    		ArrayList<ContactRowUnion> contactsToShare = new ArrayList<ContactRowUnion>();
            
            HashMap<String, Object> contactMap = new HashMap<String, Object>();
            contactMap.put("name", "A friend");
            contactMap.put("phoneNumber", editTxt.getText().toString());
            
            ContactRowUnion contactUnion = new ContactRowUnion(contactMap);
            contactsToShare.add(contactUnion);
        	
            this.showInviteModePanel(contactsToShare);
        }
        
        // Runs even when the field is empty and nothing is shared.
        this.hideKeyboard();
    }

    /**
     * Opens ShareActivity for choosing contacts; this activity stays on the back stack.
     */
    public void messageTapped(View view) { 

    	Intent intent = new Intent(ShareSphereMainActivity.this, ShareActivity.class);
    	startActivity(intent);
    }

    /**
     * Unlike the picture screen, this does not clear focus from the field.
     */
    protected void hideKeyboard() {
        EditText editTxt = (EditText) findViewById(R.id.share_sphere_main_phone_num);
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(editTxt.getWindowToken(), 0);
    }
}
