/*
 * Base class for screens that have the slide-out side menu. It fills the menu with the user's
 * name, the album count and the stored albums list, and it handles the menu's buttons. Each button
 * has three methods: a one-argument click method that sets canStartNewActivity to true, a
 * two-argument overload that stores the caller's flag, and a handle method. Most handle methods
 * hide the menu at once and open the next screen only when that flag is set. Joining an album
 * hides the join button while a JoinCodeVerifier runs, and finishedVerification brings the button
 * back. Signing out goes through a confirmation dialog whose listeners come from getPositiveAction
 * and getNegativeAction.
 */
package com.teldarel.socialsphere.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.JoinCodeVerifier;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.UserHelper;
import com.teldarel.socialsphere.WhirliiConfirmationDialog;
import com.teldarel.socialsphere.WhirliiDialogActivity;
import com.teldarel.socialsphere.WhirliiException;
import com.parse.ParseUser;

import java.util.List;

public abstract class MenuBaseActivity extends BaseFragmentActivity implements JoinCodeVerifier.JoinCodeVerifierDelegate, WhirliiDialogActivity {
    
    /**
     * Request code passed with the sign-in launch, so its result comes back to onActivityResult
     * under this value.
     */
    public static int REQUEST_SIGNIN = 101;

    protected MenuFragment menu;
    private SphereMenuAdapter adapter;
    private List<Sphere> latestAlbums;
    protected WhirliiConfirmationDialog signoutDialog;
    /**
     * Holds the flag from the last menu handler call; false lets a caller close the menu without
     * opening the target screen.
     */
    private boolean canStartNewActivity;
    
    public MenuFragment getMenu() {
        return menu;
    }

    public void setMenu(MenuFragment menu) {
        this.menu = menu;
    }

    /**
     * Every view is looked up by id, so the menu layout must already be in this activity's view
     * tree; a missing view gives a NullPointerException at its setText.
     */
    public void loadDataIntoMenu() {
        TextView  personLbl = (TextView)findViewById(R.id.menu_person_name);
        personLbl.setText(UserHelper.getPersonName());
        TextView numAlbumsLbl = (TextView)findViewById(R.id.menu_num_albums);
        int numOfAlbums = UserHelper.getNumOfAlbums();
        // Only counts above one get the plural, so 2 shows "2 Albums" while 1 and 0 show "1 Album"
        // and "0 Album".
        if (numOfAlbums > 1) {
            numAlbumsLbl.setText(numOfAlbums + " Albums");
        }
        else {
            numAlbumsLbl.setText(numOfAlbums + " Album");
        }
        
        loadLatestAlbumsData();
        EditText joinTxtField = (EditText)findViewById(R.id.menu_join_code_txt);        
        // Any editor action, not only Done, submits the code, and returning true consumes the
        // event. While the join button is hidden a verification is running, so none starts.
        joinTxtField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                Log.d("msg", "Ok Tapped");
                if (findViewById(R.id.menu_join_but).getVisibility() == View.VISIBLE)
                    handleJoinAlbum();
                return true;
            }
        });
    }
    
    /**
     * Rereads every stored sphere and builds a new adapter on each call, so calling it again after
     * local data changes refreshes the menu list.
     */
    public void loadLatestAlbumsData() {
        
        latestAlbums = AppSingleton.getSingleton().getSphereDAO().getAllSpheres();
        adapter = new SphereMenuAdapter(this,
                                                          R.layout.menu_spheres_list_view, 
                                                          latestAlbums);
        ListView listView = (ListView)findViewById(R.id.menu_lastest_albums_listview);
        listView.setAdapter(adapter);
        
    }
    
    /**
     * Toggles the menu and throws WhirliiException if setMenu has not been called yet.
     */
    public void menuTapped(View view) {
        if (getMenu() == null) {
            throw new WhirliiException("Menu not setted");
        }
        
        if (getMenu().myIsMenuVisible()) {
            getMenu().hide();
        }
        else {
            getMenu().show();
        }
    }
    
    /**
     * Click entry point, which always allows the profile screen to open.
     */
    public void menuProfileTapped(View view) {
        canStartNewActivity = true;
        menuProfileTapped(view, canStartNewActivity);
    }
    
    public void menuCloseTapped(View view) {
        menu.hide();
        hideKeyboard();
    }
    
    /**
     * Overload that lets a caller close the menu without launching ProfileActivity by passing
     * false.
     */
    public void menuProfileTapped(View view, boolean canStartNewActivity) {
        this.canStartNewActivity = canStartNewActivity;
        handleProfileTapped(view);
    }
    
    public void handleProfileTapped(View view) {
        Log.d("msg", "menuProfileTapped");
        getMenu().hideImmediately();
        // A user counts as signed in when the Parse account has a non-empty email. The menu is
        // already hidden in both branches, and the toast shows even when canStartNewActivity is
        // false.
        if (ParseUser.getCurrentUser().getEmail() != null && ParseUser.getCurrentUser().getEmail().length() > 0) {
            if (canStartNewActivity) {
                Intent intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);
            }
        }
        else {
            Toast.makeText(this,
                           "Only signed in users can access profile settings. Please sign in.",
                           Toast.LENGTH_LONG).show();    
        }
    }
    
    public void menuJoinAlbumTapped(View view) {
        Log.d("msg", "MenuBaseActivity::menuJoinAlbumTapped");
        handleJoinAlbum();
    }
    
    /**
     * An empty field only shows a toast. Otherwise the join button stays hidden until
     * finishedVerification restores it, which also keeps the editor-action listener from starting
     * a second check. The verifier receives this activity as context and delegate, plus the
     * progress bar.
     */
    public void handleJoinAlbum() {
        EditText joinTxtField = (EditText)findViewById(R.id.menu_join_code_txt);
        if (joinTxtField.getText().length() == 0) {
            Toast.makeText(this, "Please enter join code", Toast.LENGTH_LONG).show();
        }
        else {
            Button button = (Button)findViewById(R.id.menu_join_but);
            button.setVisibility(View.GONE);
            
            ProgressBar progressBar = (ProgressBar)findViewById(R.id.menu_join_progressbar);
            JoinCodeVerifier jv = new JoinCodeVerifier(this, progressBar, this);
            jv.verifyCode(joinTxtField.getText().toString());
            hideKeyboard();
        }
    }

    /**
     * Clears the join field's focus, then hides the soft keyboard using that field's window token,
     * so the field must be attached.
     */
    protected void hideKeyboard() {
        EditText joinTxtField = (EditText)findViewById(R.id.menu_join_code_txt);
        InputMethodManager imm = (InputMethodManager)getSystemService(
                                                                       Activity.INPUT_METHOD_SERVICE);
                joinTxtField.clearFocus();
                imm.hideSoftInputFromWindow(joinTxtField.getWindowToken(), 0);
    }
    
    /**
     * Delegate callback from JoinCodeVerifier: the join button comes back whatever the outcome,
     * and the menu slides closed only on success.
     */
    @Override
    public void finishedVerification(boolean success) {
        Button button = (Button)findViewById(R.id.menu_join_but);
        button.setVisibility(View.VISIBLE);
        
        if (success && menu != null) {
            menu.hide();
        }
    }
    public void menuSignoutTapped(View view) {
        canStartNewActivity = true;
        menuSignoutTapped(view, canStartNewActivity);
    }    

    public void menuSignoutTapped(View view, boolean canStartNewActivity) {
        this.canStartNewActivity = canStartNewActivity;
        handleSignoutTapped(view);
    }
    
    /**
     * Unlike the other handlers, this one ignores canStartNewActivity and leaves the menu open. It
     * keeps the dialog in signoutDialog so the negative action can dismiss it.
     */
    public void handleSignoutTapped(View view) {
        Log.d("msg", "menuSignoutTapped");
        signoutDialog = new WhirliiConfirmationDialog();
        signoutDialog.setupDialog(R.string.signout_title, R.string.signout_msg, R.string.yes, R.string.no);
        signoutDialog.show(getFragmentManager(), "signout");
        
    }

    /**
     * Positive listener: logs out of Parse, wipes the local sphere database, then opens
     * InitialActivity. FLAG_ACTIVITY_CLEAR_TOP removes any activities stacked above an existing
     * InitialActivity in the task.
     */
    @Override
    public View.OnClickListener getPositiveAction() {
        Log.d("msg", "getPositiveAction");
        final MenuBaseActivity activity = this;
        View.OnClickListener signoutClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("msg", "yes tapped");
                ParseUser.logOut();
                AppSingleton.getSingleton().getSphereDAO().getDBHelper().clearDatabase();
                Intent intent = new Intent(activity, InitialActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        };
        return signoutClickListener;
    }

    /**
     * Negative listener: dismisses only while the activity is active and a dialog is held.
     * Clearing the field afterwards means a repeated tap finds null and does nothing.
     */
    @Override
    public View.OnClickListener getNegativeAction() {
        Log.d("msg", "getNegativeAction");
        final MenuBaseActivity activity = this;
        View.OnClickListener closeDialog = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("msg", "no tapped");
                if (activity.isActive()) {
                    if (activity.signoutDialog != null) {
                        activity.signoutDialog.dismiss();
                        activity.signoutDialog = null;
                    }
                }
            }
        };
        return closeDialog;
    }
    
    public void menuSigninTapped(View view) {
        canStartNewActivity = true;
        menuSigninTapped(view, canStartNewActivity);
    }
    
    public void menuSigninTapped(View view, boolean canStartNewActivity) {
        this.canStartNewActivity = canStartNewActivity;
        handleSigninTapped(view);
    }
    
    /**
     * Launches LoginActivity for a result under REQUEST_SIGNIN, with the origin extra set to
     * "sphereList".
     */
    public void handleSigninTapped(View view) {
        getMenu().hideImmediately();
        if (canStartNewActivity) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("origin", "sphereList");
            startActivityForResult(intent, REQUEST_SIGNIN);
        }
    }

    public void menuNotificationsTapped(View view) {
        canStartNewActivity = true;
        menuNotificationsTapped(view, canStartNewActivity);
    }
    
    public void menuNotificationsTapped(View view, boolean canStartNewActivity) {
        this.canStartNewActivity = canStartNewActivity;
        handleNotificationsTapped(view);
    }
    
    public void handleNotificationsTapped(View view) {
        getMenu().hideImmediately();
        if (canStartNewActivity) {
            Intent intent = new Intent(this, NotificationsActivity.class);
            startActivity(intent);
        }
    }

    public void menuViewAlbumsTapped(View view) {
        canStartNewActivity = true;
        menuViewAlbumsTapped(view, canStartNewActivity);
    }
    
    public void menuViewAlbumsTapped(View view, boolean canStartNewActivity) {
        this.canStartNewActivity = canStartNewActivity;
        handleViewAlbumsTapped(view);
    }
    
    /**
     * Opens the album list with showBackButton set to true; this reads the menu field directly, so
     * setMenu must have run.
     */
    public void handleViewAlbumsTapped(View view) {
        Log.d("msg", "menuMyWhirliisTapped");
        menu.hideImmediately();
        if (canStartNewActivity) {
            Intent intent = new Intent(this, SphereListActivity.class);
            intent.putExtra("showBackButton", true);
            startActivity(intent);
        }
    }

    /**
     * Delegates to the fragment, so it needs setMenu called first.
     */
    public boolean isMenuVisible() {
        return menu.myIsMenuVisible();
    }
    
    /**
     * Row adapter for the menu's album list. Each row shows the sphere name, its image count and a
     * preview thumbnail, and tapping a row opens that sphere through goTo3DView.
     */
    private class SphereMenuAdapter extends ArrayAdapter<Sphere> {

        private int rowLayoutResourceId;
        /**
         * Guard around the tap handler; it is set and cleared within the same click call.
         */
        protected boolean tappedSphere;

        public SphereMenuAdapter(Context context, int layoutResourceId, List<Sphere> data) {
            super(context, layoutResourceId, data);
            rowLayoutResourceId = layoutResourceId;
            tappedSphere = false;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given, so every field below is reset on each
            // bind, not only when a row is inflated.
            View row = convertView;
            
            if (row == null) {
                LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
                // Inflating against the parent with attachToRoot false gives the row layout params
                // from the ListView without adding it to the list twice.
                row = inflater.inflate(rowLayoutResourceId, parent, false);
            }
            
            final Sphere sphere = getItem(position);
            
            TextView textView = (TextView)row.findViewById(R.id.menu_spheres_list_view_name);
            textView.setText(sphere.getName());

            TextView textViewNumPics = (TextView)row.findViewById(R.id.menu_spheres_list_view_numpics);
            // Concatenating with an empty string turns the count into text; passing the int alone
            // to setText would be read as a string resource id.
            textViewNumPics.setText("" + sphere.getNumImages());

            ImageView thumbView = (ImageView)row.findViewById(R.id.menu_spheres_list_view_thumb);
            byte[] preview = sphere.loadPreviewFromLocalStorageAsByteData(getContext());
            // A missing preview shows the layout's placeholder, not a reused row's image.
            if (preview != null) {
                // Decodes the preview bytes from local storage again on every bind.
                Bitmap bitmap = BitmapFactory.decodeByteArray(preview, 0, preview.length);
                thumbView.setImageBitmap(bitmap);                
            }
            else {
                thumbView.setImageResource(R.drawable.nopicture);
            }

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("msg", "Sphere item on click");
                    if (!tappedSphere) {
                        tappedSphere = true;
                        AppSingleton.getSingleton().goTo3DView(sphere, getContext());
                        tappedSphere = false;
                    }
                }
            });
            
            return row;
        }
    }
}
