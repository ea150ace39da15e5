/*
 * Sign-in screen that, while the current user has no email, also moves that user's local spheres
 * to the account being signed into. onResume loads the owned and shared spheres (plus friendships)
 * into fields. loginClick fetches those spheres, records each one's public read and write flags,
 * opens both, saves them, and then calls doLogin. doLogin signs in through Parse; on success
 * transferWhirliisOwnership rewrites owners, shared users and ACLs for the new user, and on
 * failure restorePublicAccess puts the recorded flags back. The active flag, set in onResume and
 * cleared in onPause, keeps the background callbacks from touching the UI while the screen is not
 * in front.
 */
package com.teldarel.socialsphere.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.UserHelper;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends BaseFragmentActivity {
    /**
     * Owned spheres, or null when there are none, so every null check reads "nothing to transfer".
     */
    protected ArrayList<Sphere> whirliisToTransferOwnership;
    /**
     * Shared spheres, with the same convention: null means there is nothing to transfer.
     */
    protected ArrayList<Sphere> whirliisSharedToTransferUser;
    protected ArrayList<ParseObject> friendshipsToTransfer;
    protected String oldUserObjectId;
    protected ProgressBar progressBar;
    private final static int SD_REQUEST = 1;
    /**
     * Maps each fetched remote sphere to {public read, public write} as they were before
     * loginClick opened them. It is null when nothing is recorded, and restorePublicAccess sets it
     * back to null.
     */
    private HashMap<ParseObject, boolean[]> originalPublicAccess;

    protected boolean active;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

       progressBar= (ProgressBar) findViewById(R.id.login_progress_bar);
        progressBar.setVisibility(View.INVISIBLE);

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume()
    {
        Log.d("msg", "LoginActivity::onResume");

        super.onResume();

        active = true;

        // A user without an email is the anonymous one, whose spheres and friendships are
        // collected for transfer.
        if (ParseUser.getCurrentUser().getEmail()==null) {
            loadWhirliisToTransferOwnership();
            loadFriendshipsToTransfer();
        }

        // Both fields are emptied on every resume, so returning to this screen never shows earlier
        // input.
        EditText et = (EditText)findViewById(R.id.login_email);
        et.setText("");

        et = (EditText)findViewById(R.id.login_password);
        et.clearFocus();
        et.setText("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fake_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id==android.R.id.home) {
            Log.d("msg", "Yes");

            hideKeyboard();

            // A synthetic Back press (down, then up) makes the home arrow behave exactly like the
            // Back key.
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        active = false;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    protected void doLogin() {
        EditText usernameEditText = (EditText) findViewById(R.id.login_email);
        EditText passwordEditText = (EditText) findViewById(R.id.login_password);

        System.out.println("username: " + usernameEditText.getText().toString());
        final LoginActivity activity = this;

        ParseUser.logInInBackground(usernameEditText.getText().toString().toLowerCase(),
                passwordEditText.getText().toString(),
                new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        // Runs on success and failure alike, storing whichever user is current
                        // after the attempt on the device installation.
                        ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
                        ParseInstallation.getCurrentInstallation().saveInBackground();

                        if (activity.isActive())
                            progressBar.setVisibility(View.INVISIBLE);

                        hideKeyboard();
                        if (user != null) {

                            //Close ourself and return to sphere list
                            System.out.println("LoginCallback: login yes");

                            // Transfers run even when the screen is no longer active, because they
                            // only touch data.
                            if (whirliisSharedToTransferUser != null || whirliisToTransferOwnership != null) {
                                transferWhirliisOwnership();
                            }

                            if (activity.isActive()) {

                                // A caller that put an "origin" extra gets back to its own screen;
                                // otherwise the sphere list is opened with CLEAR_TOP so the
                                // activities above it are removed.
                                if (getIntent().hasExtra("origin"))
                                    finish();
                                else {
                                    Intent intent = new Intent(activity, SphereListActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            }

                        } else {
                            System.out.println("LoginCallback: login no");
                            System.out.println(e.toString());
                            // A failed sign-in reverts the public flags opened in loginClick and
                            // saves them, so a private sphere recorded as {false,false} goes back
                            // to no public access.
                            if (originalPublicAccess != null)
                                ParseObject.saveAllInBackground(restorePublicAccess());
                            if (activity.isActive())
                                Toast.makeText(getApplicationContext(),
                                        "Error logging in. Please try again", Toast.LENGTH_LONG)
                                        .show();
                        }
                    }

                });
    }

    public void loginClick(View view) {
        Log.d("LoginActivity", "loginClick");

        System.out.println("loginClick");

        progressBar.setVisibility(View.VISIBLE);
        // When there is nothing to transfer, sign-in starts at once without any fetch.
        if (whirliisSharedToTransferUser != null || whirliisToTransferOwnership != null) {
            // If any of user's spheres are to be transfered, let's fetch them

            final ArrayList<ParseObject> spheresRemote = new ArrayList<>();

            if (whirliisToTransferOwnership != null) {
                for (Sphere sphere : whirliisToTransferOwnership)
                    spheresRemote.add(sphere.getRemoteObject());
            }

            if (whirliisSharedToTransferUser != null) {
                for (Sphere sphere : whirliisSharedToTransferUser)
                    spheresRemote.add(sphere.getRemoteObject());
            }

            try {
                // The spheres are fetched first so that their ACLs are current before the flags
                // are read and changed.
                ParseObject.fetchAllInBackground(spheresRemote, new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> list, ParseException e) {
                        if (e == null) {
                            Log.d("msg", "Fetched spheres ok");

                            originalPublicAccess = new HashMap<>();
                            for (ParseObject parseObject : spheresRemote) {
                                // Example: a private sphere recorded as {false,false} is saved
                                // with both flags true until the transfer or restorePublicAccess
                                // sets them again.
                                originalPublicAccess.put(parseObject, new boolean[]{
                                        parseObject.getACL().getPublicReadAccess(),
                                        parseObject.getACL().getPublicWriteAccess()});
                                parseObject.getACL().setPublicReadAccess(true);
                                parseObject.getACL().setPublicWriteAccess(true);
                                // Setting the ACL back on the object marks it changed, so
                                // saveAllInBackground sends the new flags.
                                parseObject.setACL(parseObject.getACL());

                            }

                            ParseObject.saveAllInBackground(spheresRemote, new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    Log.d("msg", "Saving spheres done");
                                    if (e == null)
                                        Log.d("msg", "with success");
                                    else {
                                        Log.d("msg", "with error: " + e);

                                        // When the save fails, the flags are reverted and both
                                        // lists are nulled, so doLogin signs in without attempting
                                        // a transfer.
                                        ParseObject.saveAllInBackground(restorePublicAccess());
                                        whirliisSharedToTransferUser = null;
                                        whirliisToTransferOwnership = null;
                                    }

                                    doLogin();
                                }
                            });

                        } else {
                            Log.d("msg", "Exception while fetch to transfer spheres: " + e);

                            // Nulling both lists on a fetch failure makes doLogin skip the
                            // transfer.
                            whirliisSharedToTransferUser = null;
                            whirliisToTransferOwnership = null;

                            doLogin();
                        }
                    }
                });

            } catch (Exception e) {
                Log.d("msg", "Exception[2] while fetch to transfer spheres: " + e);

                whirliisSharedToTransferUser = null;
                whirliisToTransferOwnership = null;

                doLogin();
            }

        } else
            doLogin();

    }

    public void forgotClick(View view) {
        System.out.println("Forgot clicked");

        ForgotPasswordDialogFragment dialogFragment = new ForgotPasswordDialogFragment();
        dialogFragment.show(getSupportFragmentManager(), "NewSphereDialogFragment");

    }

    public void signupClick(View view) {
        System.out.println("signupClick");
        Intent intent = new Intent(this, SignupActivity.class);
        if (getIntent().hasExtra("origin"))
            intent.putExtra("origin", getIntent().getStringExtra("origin"));
        startActivity(intent);
    }


    ///////////////////////////////////////////
    protected void loadWhirliisToTransferOwnership() {
        Log.d("msg","loadWhirliisToTransferOwnership");

        try {
            // Any exception while loading leaves the fields as they were.
            ArrayList<Sphere> myWhirliis = AppSingleton.getSingleton().getSphereDAO().getOwnedSpheres();

            if (myWhirliis != null && myWhirliis.size() > 0) {
                whirliisToTransferOwnership = myWhirliis;
                Log.d("msg", "whirliis to transfer: " + whirliisToTransferOwnership.size());
            } else {
                whirliisToTransferOwnership = null;
                Log.d("msg", "no whirliis to transfer ownership");
            }

            ArrayList<Sphere> sharedWhirliis = AppSingleton.getSingleton().getSphereDAO().getSharedSpheres();

            if (sharedWhirliis != null && sharedWhirliis.size() > 0) {
                whirliisSharedToTransferUser = sharedWhirliis;
                Log.d("msg", "whirliis shared to transfer: " + whirliisSharedToTransferUser.size());
            } else {
                whirliisSharedToTransferUser = null;
                Log.d("msg", "no whriliis shared to transfer user");
            }

        } catch (Exception e) {
        }
    }

    protected void transferWhirliisOwnership() {
        Log.d("msg","transferWhirliisOwnership");
        // Puts the flags opened in loginClick back to their recorded values and clears the record,
        // so a later failed sign-in finds nothing left to restore.
        restorePublicAccess();
        // Transfer our own whirliis
        final ArrayList<ParseObject> spheresRemote = new ArrayList<>();
        final ParseUser user = ParseUser.getCurrentUser();

        if (whirliisToTransferOwnership != null) {
            for (Sphere sphere : whirliisToTransferOwnership) {
                // Ownership also changes in the local copy; spheres with no object id exist only
                // locally and are just saved with the new owner.
                sphere.setOwner(user.getObjectId());
                if (sphere.getObjectId()!=null) {
                    // Not a local whirlii
                    sphere.getRemoteObject().put("owner", user.getObjectId());
                    sphere.getRemoteObject().put("ownerUser", UserHelper.getMeWithoutData());
                    sphere.getRemoteObject().getACL().setReadAccess(user, true);
                    sphere.getRemoteObject().getACL().setWriteAccess(user, true);

                    // A private sphere with no "avAccessCodes", or a value of 0 or less, loses
                    // public read and write; one with avAccessCodes 3 keeps its current public
                    // flags.
                    if (!sphere.isPublic() && (!sphere.getRemoteObject().has("avAccessCodes") || sphere.getRemoteObject().getInt("avAccessCodes")<=0)) {
                        sphere.getRemoteObject().getACL().setPublicReadAccess(false);
                        sphere.getRemoteObject().getACL().setPublicWriteAccess(false);
                    }
                    sphere.getRemoteObject().setACL(sphere.getRemoteObject().getACL());

                    spheresRemote.add(sphere.getRemoteObject());
                }
                sphere.saveLocal();
            }
        }

        if (whirliisSharedToTransferUser != null) {
            for (Sphere sphere : whirliisSharedToTransferUser) {
                if (sphere.getObjectId()!=null) {
                    // Not a local whirlii
                    sphere.getRemoteObject().addUnique("sharedUsers", UserHelper.getMeWithoutData());
                    sphere.getRemoteObject().getACL().setReadAccess(user,true);
                    sphere.getRemoteObject().getACL().setWriteAccess(user, true);

                    if (!sphere.isPublic() && (!sphere.getRemoteObject().has("avAccessCodes") || sphere.getRemoteObject().getInt("avAccessCodes")<=0)) {
                        sphere.getRemoteObject().getACL().setPublicReadAccess(false);
                        sphere.getRemoteObject().getACL().setPublicWriteAccess(false);
                    }
                    sphere.getRemoteObject().setACL(sphere.getRemoteObject().getACL());

                    spheresRemote.add(sphere.getRemoteObject());
                }
            }
        }

        // All changed remote spheres are saved in a single background call, whose result is only
        // logged.
        ParseObject.saveAllInBackground(spheresRemote, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e==null)
                    Log.d("msg","Successfully saved all spheres");
                else
                    Log.d("msg","Error saving all spheres: "+e);
            }
        });

    }


    protected void loadFriendshipsToTransfer() {
        Log.d("msg", "loadFriendshipsToTransfer");

        // Reset before the query, so the field holds results only once a query has returned at
        // least one friendship.
        friendshipsToTransfer = null;
        if (ParseUser.getCurrentUser().getObjectId() != null) {

            ParseQuery<ParseObject> friendshipsFromMeQuery = UserHelper.getFriendsQuery(ParseUser.getCurrentUser());

            friendshipsFromMeQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    if (e == null) {
                        if (list.size() > 0) {
                            friendshipsToTransfer = new ArrayList<ParseObject>(list);

                        }
                    } else {
                        Log.d("msg", "Exception while trying to load friendships to transfer: " + e);
                    }
                }
            });

        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("msg", "onTouchEvent");
        // A touch outside the fields hides the keyboard and consumes the touch; other actions pass
        // through unhandled.
        if (event.getActionMasked()==MotionEvent.ACTION_DOWN) {

            hideKeyboard();
            return true;
        }
        return false;
    }

    /**
     * Writes each recorded {read, write} pair back into its object's ACL and returns those objects
     * for the caller to save. It returns an empty list when nothing is recorded, and clears the
     * record so the same flags are not restored twice.
     */
    private ArrayList<ParseObject> restorePublicAccess() {
        ArrayList<ParseObject> restored = new ArrayList<>();
        if (originalPublicAccess != null) {
            for (Map.Entry<ParseObject, boolean[]> entry : originalPublicAccess.entrySet()) {
                entry.getKey().getACL().setPublicReadAccess(entry.getValue()[0]);
                entry.getKey().getACL().setPublicWriteAccess(entry.getValue()[1]);
                entry.getKey().setACL(entry.getKey().getACL());
                restored.add(entry.getKey());
            }
            originalPublicAccess = null;
        }
        return restored;
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Clearing focus from the email field and using its window token hides the keyboard
        // whichever field was being typed in.
        EditText et = (EditText)findViewById(R.id.login_email);
        et.clearFocus();
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }
}
