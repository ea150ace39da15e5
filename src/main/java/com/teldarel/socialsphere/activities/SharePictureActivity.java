/*
 * Shows one picture from the current sphere and offers ways to send it: email, a text to a typed
 * or chosen number, Instagram, Facebook, Twitter, or saving it to the device gallery. onCreate
 * reads the sphere from the app singleton and the tile index from the launching intent, and every
 * action uses both. The share paths copy the image from the app's private files directory to a
 * temp file on external storage and attach it as a file URI, so the receiving app can open it.
 * Touching the screen or leaving through the action bar hides the keyboard first.
 */
package com.teldarel.socialsphere.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.AppUtils;
import com.teldarel.socialsphere.BitmapUtils;
import com.teldarel.socialsphere.ImageLoader;
import com.teldarel.socialsphere.ImageLoaderParams;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.Tile;
import com.teldarel.socialsphere.utilities.VideoUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SharePictureActivity extends BaseActivity {
	
	/**
	 * Size limit passed to BitmapUtils when decoding a picture to save it to the gallery.
	 */
	private final static int IMAGE_NATIVE_MAX_SIZE = 4096;
	
	/**
	 * Tile index from the selectedImageIndex extra; it is -1 when the extra is missing, and the
	 * path lookups receive that value unchanged.
	 */
	protected int currImageIndex;
	protected Sphere sphere;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_share_picture);
		
		this.sphere = AppSingleton.getSingleton().getSphereDataObject();
		this.currImageIndex = this.getIntent().getIntExtra("selectedImageIndex", -1);
		
		// Set image info
		String path = this.sphere.getAbsoluteImagePathForIndex(currImageIndex);
		ImageLoader imageLoader = new ImageLoader((ImageView) findViewById(R.id.share_picture_img_view));
		imageLoader.execute(new ImageLoaderParams(path));

		// Phone number editText handler
        EditText editTxt = (EditText) findViewById(R.id.share_picture_phone_number);
        editTxt.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	boolean handled = false;
            	// Send or Done on the keyboard works like the share button; other actions return
            	// false and are left to default handling.
            	if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
            		SharePictureActivity.this.shareTapped(null);
            		handled = true;
            	}
            	return handled;
            }
        });
        
        // Show the back button at top left
        getActionBar().setDisplayHomeAsUpEnabled(true);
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
		
        // Any item other than home returns false, so the framework can still handle it.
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
     * Shares by text only when a number has been typed; an empty field only hides the keyboard.
     */
    public void shareTapped(View view) { 
    	
    	this.hideKeyboard();
    	EditText editTxt = (EditText) findViewById(R.id.share_picture_phone_number);
        if(editTxt.getText().length() > 0) this.shareByEmailAndText("text", editTxt.getText().toString());
    }
    
    public void facebookTapped(View view) { this.shareBySocialApp("facebook"); }
    public void twitterTapped(View view) { this.shareBySocialApp("twitter"); }
    public void instagramTapped(View view) { this.shareByEmailAndText("instagram", null);  }
    public void emailTapped(View view) { this.shareByEmailAndText("email", null);  }
    public void messageTapped(View view) { this.shareByEmailAndText("text", null);  }
    public void saveToAlbumTapped(View view) { this.saveCurrentPictureToPhone(); }

    public void shareByEmailAndText(String which, String numberOrAddress) {

    	String text = String.format("Hey, I'm sharing this picture with you. "
    			                  + "Its part of the %s Album. Checkout Sphere " 
    			                  + "app at https://itunes.apple.com/us/app/xphere/id777637116?l=pt&ls=1&mt=8 <br><br>Thanks", sphere.getName());
    	
    	String imagePath = getImagePath(this.currImageIndex);
		String extension = VideoUtils.getExtension(imagePath);
		// Every share overwrites the same temp name and keeps the source's extension, so a .jpg
		// image goes to whirlii_temp.jpg at the root of external storage.
		String tempPath  = String.format("%s/%s.%s", Environment.getExternalStorageDirectory().getAbsolutePath(), "whirlii_temp", extension);

		Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
    	intent.putExtra(Intent.EXTRA_SUBJECT, getSubject());
    	intent.putExtra("subject", getSubject());
    	
    	// The copy has to finish before the intent starts, because the receiving app opens the
    	// temp file through its file URI.
    	AppUtils.copyFile(imagePath, tempPath);
        
        Uri uri = Uri.parse("file://" + tempPath);
    	intent.putExtra(Intent.EXTRA_STREAM, uri);

    	// The which value is compared ignoring case. Any value other than email, text or instagram
    	// builds the intent but starts nothing.
    	if(StringUtils.equalsIgnoreCase(which, "email")) {
    		intent.setData(Uri.parse("mailto:"));
        	intent.setType("message/rfc822");
        	intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        	startActivity(Intent.createChooser(intent, "Send email..."));
    	}
    	
    	else if(StringUtils.equalsIgnoreCase(which, "text")) {
    		// The typed number goes into the address extra only when there is one; otherwise the
    		// recipient is chosen in the messaging app.
    		intent.putExtra("sms_body", text); 
        	intent.setType("image/*");
        	if(numberOrAddress != null) intent.putExtra("address", numberOrAddress);
        	startActivity(intent);
    	}
    	
    	else if(StringUtils.equalsIgnoreCase(which, "instagram")) {
        	// Instagram gets a plain send intent with the image and no chooser, so the system
        	// decides which app handles it.
        	intent.setType("image/*");
        	startActivity(intent);
    	}
    }
    
    private String getSubject() {
    	return String.format("Sharing a picture from %s Album", sphere.getName());
    }
    
    private String getImagePath(int index) {
    	return getFilesDir() + "/" + sphere.getImagePathForIndex(index);
    }
    
    /**
     * Finds the first installed activity that can receive an image send and whose class name
     * contains which, ignoring case, and sends the intent to it directly. For example, "twitter"
     * matches an activity name containing Twitter. When nothing matches, a toast shows the
     * application_not_installed text with which filled in.
     */
    public void shareBySocialApp(String which) {

    	// Empty Intent for sharing
    	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    	intent.setType("image/*");
    	intent.putExtra(Intent.EXTRA_SUBJECT, getSubject());
    	intent.putExtra(Intent.EXTRA_TEXT, String.format("See this picture from %s Sphere!", sphere.getName()));
    	
    	// Find the activities that can handle the intent
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> activityList = packageManager.queryIntentActivities(intent,  0);
        
        // Filter the intents
        ActivityInfo activity = null;
        boolean launcherFounded = false;
        
        for (ResolveInfo app : activityList) {
        	
        	if(StringUtils.containsIgnoreCase(app.activityInfo.name, which)) {
                activity	       = app.activityInfo;
                
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name); 
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
           	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(name);
                
                launcherFounded = true;
                break;
        	}
        }
        
        if(launcherFounded) {
        	
        	// The image is copied only after a target app has been found, so when the app is
        	// missing the temp file is left as it was.
        	String imagePath = getImagePath(this.currImageIndex);
    		String extension = VideoUtils.getExtension(imagePath);
    		String tempPath  = String.format("%s/%s.%s", Environment.getExternalStorageDirectory().getAbsolutePath(), "whirlii_temp", extension);
        	
        	AppUtils.copyFile(imagePath, tempPath);
            
            Uri uri = Uri.parse("file://" + tempPath);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(intent);    	
        }
        
        else {
        	Toast.makeText(this, String.format(getString(R.string.application_not_installed), which), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * A null path means the gallery insert failed and shows the error toast. Video tiles also
     * return null, so they show both the not-implemented toast and the error toast.
     */
    public void saveCurrentPictureToPhone() {
    	
    	String newImagePath = this.savePictureToPhone(this.currImageIndex);
    	if(newImagePath == null) Toast.makeText(getApplicationContext(), R.string.error_save_image, Toast.LENGTH_LONG).show();
    	else Toast.makeText(getApplicationContext(), R.string.save_image_sucess, Toast.LENGTH_LONG).show();
    }
    
    private String savePictureToPhone(int index) {
    	
		Tile tile = sphere.getTileAtIndex(index);
		return savePictureToPhone(tile);
    }
    
    private String savePictureToPhone(Tile tile) {
    	
		String newImagePath = null;
		
		if(tile.isVideoTile()) {
			Toast.makeText(getApplicationContext(), R.string.not_implemented, Toast.LENGTH_LONG).show();
		}
		
		else {
		
			// Create a name for new this image
			String imageName = this.sphere.getSphereID() + "_" + tile.getTileID();
			
	        // Decodes the file from private storage using the tile's own index, then inserts it
	        // into MediaStore under the sphere id and tile id joined by '_', with the tile
	        // description as the description. The insert returns the new content URI as a string,
	        // or null on failure.
	        Bitmap image = BitmapUtils.decodeFileWithoutForcingSquare(this.getImagePath(tile.getIndex()), IMAGE_NATIVE_MAX_SIZE);
	        newImagePath = MediaStore.Images.Media.insertImage(getContentResolver(), image, imageName, tile.getTileDescription());
	        Log.d("msg", "newImageName " + imageName + " newImagePath " + newImagePath);
		}
		
		return newImagePath;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	Log.d("msg", "onTouchEvent");
    	
        // Only ACTION_DOWN is consumed, so any touch that reaches the activity hides the keyboard;
        // the other actions return false.
        boolean consumed = false;
    	int eventaction = event.getActionMasked();
    	
        switch (eventaction ) {
        
	        case MotionEvent.ACTION_DOWN: {
	        	this.hideKeyboard();
	    		consumed = true;
	        	
	        	break; 
	        }
	        
	        case MotionEvent.ACTION_MOVE:  { break; }
	        case MotionEvent.ACTION_UP:    { break; }
	        case MotionEvent.ACTION_CANCEL:{ break; }
	        case MotionEvent.ACTION_OUTSIDE:{ break; }
        }

        return consumed;
    }    
       
    /**
     * Clears the field's focus first, then hides the soft keyboard using the field's window token.
     */
    protected void hideKeyboard() {
        EditText editTxt = (EditText) findViewById(R.id.share_picture_phone_number);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        editTxt.clearFocus();
        imm.hideSoftInputFromWindow(editTxt.getWindowToken(), 0);
    }
}
