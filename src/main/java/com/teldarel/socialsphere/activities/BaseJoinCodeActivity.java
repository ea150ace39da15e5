/*
 * Joins a sphere from a share code through a chain of background callbacks. verifyCode sends the
 * upper-cased code to the "verifyShareCode" cloud function, and handleVerifyShareCodeReturn reads
 * the reply. Depending on whether the sphere is already stored locally and whether the reply
 * carries a third element, it opens the local copy, asks giveAccessToSphere for access, or
 * downloads through downloadAndOpenWhirlii. After a successful grant, setupFriendship links the
 * current user with the sphere owner. isJoiningSphere is the state shared across these steps, and
 * setProgressBar must be called before verifyCode, which shows the bar without a null check.
 */
package com.teldarel.socialsphere.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.DownloadProgressBar;
import com.teldarel.socialsphere.LoadingPanel;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.SyncManager;
import com.parse.CountCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseJoinCodeActivity extends BaseFragmentActivity {

    /**
     * Supplied from outside through setProgressBar; shown when verification starts and hidden as
     * the verify or grant step finishes.
     */
    private DownloadProgressBar progressBar;
    /**
     * Shows the download progress and the sphere name; created in onCreate, so
     * downloadAndOpenWhirlii needs onCreate to have run.
     */
    private LoadingPanel loadingPanel;

    /**
     * True from the start of verifyCode until the flow ends: on an error, after a download, or
     * when a sphere stored locally is opened and its access grant, if any, has answered;
     * subclasses read it to tell whether a join is still running.
     */
    protected boolean isJoiningSphere;

    public DownloadProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(DownloadProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingPanel = new LoadingPanel(this);
    }

    /**
     * Checks connectivity before any network call and ends the join at once when offline. The
     * reply is only handled while the activity is still active.
     */
    public void verifyCode(String code) {
        Log.d("msg", "verifyCode");

        //set while a join is in progress
        isJoiningSphere = true;

        //check for connectivity
        if(!AppSingleton.getSingleton().isNetworkReachable(this)) {
            Toast.makeText(this, "You must have network connectivity to join an album", Toast.LENGTH_LONG).show();
            isJoiningSphere = false;
            return;
        }

        progressBar.show();

        final BaseJoinCodeActivity activity = this;

        HashMap params = new HashMap<String, String>();
        // The code is sent upper-cased whatever case was typed, e.g. "ab12" goes out as "AB12".
        params.put("code", code.toUpperCase());

        ParseCloud.callFunctionInBackground("verifyShareCode", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object returnObject, ParseException e) {
                // A reply that arrives after the activity stopped being active is dropped without
                // touching any view.
                if(!activity.isActive())
                    return;

                Log.d("msg", "Done with verifyShareCode");
                if(e == null) {
                    handleVerifyShareCodeReturn(returnObject);
                }
                else {
                    Log.d("msg", "With exception: " + e);

                    activity.progressBar.hide();
                    isJoiningSphere = false;
                }
            }
        });
    }

    /**
     * The reply is either a list, with the token at index 0, the sphere at 1 and an optional third
     * element meaning access already exists, or an Integer status. For example, a local sphere
     * with a two-element reply is opened and access is granted in the background.
     */
    protected void handleVerifyShareCodeReturn(Object returnObject) {
        Log.d("msg", "Return object is " + returnObject);
        if(returnObject instanceof ArrayList) {
            ArrayList<ParseObject> returnArray = (ArrayList<ParseObject>)returnObject;
            ParseObject token = returnArray.get(0);
            ParseObject sphere = returnArray.get(1);

            Log.d("msg", "Token is " + token.getObjectId());
            Log.d("msg", "Sphere is " + sphere.getObjectId());
            Log.d("msg", "Return size is " + returnArray.size());

            //Find if we have this album locally
            Sphere localSphere = SyncManager.getSingleton().findSphereForRemoteObject(sphere);
            if(localSphere != null) {
                Log.d("msg", "We already have this sphere");

                // A third element means access is already granted, so giveAccessToSphere is
                // skipped and the join ends here.
                if (returnArray.size() < 3)
                    giveAccessToSphere(sphere, token, true);
                else
                    isJoiningSphere = false;

                progressBar.hide();

                // The local sphere is opened right away, even while the grant call is still
                // running.
                AppSingleton.getSingleton().goTo3DView(localSphere, this);
            } else {
                Log.d("msg", "We don't have this whirlii yet");

                // Without a third element access is granted first, and giveAccessToSphere
                // downloads after it succeeds; the progress bar stays visible until its callback
                // hides it.
                if (returnArray.size() < 3)
                    giveAccessToSphere(sphere, token);
                else {
                    progressBar.hide();
                    downloadAndOpenWhirlii(sphere, true);
                }
            }
        } else {
            Log.d("msg", "Return object indicates error");

            // Any non-list reply is cast to Integer here. A negative or positive status both show
            // "no longer valid" (e.g. -1 or 3), and only 0 means the code did not match.
            Integer retResult = (Integer)returnObject;
            Log.d("msg", "Ret result is " + retResult);

            isJoiningSphere = false;
            progressBar.hide();

            if(retResult < 0) {
                Toast.makeText(this, "This code is no longer valid", Toast.LENGTH_LONG).show();
            }
            else if(retResult == 0) {
                Toast.makeText(this, "Provided code does not match. Please check it and try again", Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this, "This code is no longer valid", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Used when the sphere is not stored locally, so a successful grant leads to a download.
     */
    protected void giveAccessToSphere(final ParseObject sphere, ParseObject token) {
        giveAccessToSphere(sphere, token, false);
    }

    /**
     * Write permission is granted for any non-private sphere. For a private one it depends on the
     * token: sharedPermission 2 gives true, and any other value (e.g. 1) gives false.
     */
    protected void giveAccessToSphere(final ParseObject sphere, ParseObject token, boolean existsInLocalStorage) {
        final ParseObject tokenFinal = token;

        final int privacyMode = sphere.getInt("privacyMode");
        boolean writePermission;
        if(privacyMode == Sphere.SPHERE_PRIVACY_PRIVATE) {

            int tokenShareMode = token.getInt("sharedPermission");

            if(tokenShareMode == 2) {
                writePermission = true;
            }
            else {
                writePermission = false;
            }

            // The token's invite state is updated only for private spheres.
            AppSingleton.getSingleton().sharingChangeInviteStateIfNeeded(token);
        }
        else {
            writePermission = true;
        }

        // Final copy so the anonymous callback below can read the flag.
        final boolean existsInLocalStorageFinal = existsInLocalStorage;

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("sphereId", sphere.getObjectId());
        params.put("writePermission", writePermission);

        final BaseJoinCodeActivity activity = this;
        ParseCloud.callFunctionInBackground("giveAccessToSphere", params, new FunctionCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // The flag is cleared here even when the activity is no longer active, so the join
                // is not left marked as running.
                if(!activity.isActive()) {
                    isJoiningSphere = false;
                    return;
                }

                activity.progressBar.hide();
                if(e == null) {
                    Log.d("msg", "giveAccessToSphere completed with success");

                    if(!existsInLocalStorageFinal) {
                        // The object returned by the cloud function, not the sphere passed in, is
                        // what gets downloaded.
                        downloadAndOpenWhirlii(object, true);
                    }
                    else {
                        isJoiningSphere = false;
                    }

                    // Runs after every successful grant, whether or not a download started; the
                    // owner comes from the returned object.
                    setupFriendship(object.getParseUser("ownerUser"), tokenFinal);
                }
                else {
                    Log.d("msg", "giveAccessToSphere completed with exception: " + e);
                    Toast.makeText(activity, "There was an error trying to open the sphere", Toast.LENGTH_LONG).show();
                    isJoiningSphere = false;
                }
            }
        });
    }

    /**
     * Returns early while the same sphere is still downloading, so a second join does not start a
     * parallel download and ends there. The fromInvite flag is not read here.
     */
    protected void downloadAndOpenWhirlii(final ParseObject sphereRemote, boolean fromInvite) {

        // A sphere already in the downloading list ends this join without starting a second
        // download.
        if(AppSingleton.getSingleton().isDownloadingSphere(sphereRemote)) {
            Log.d("msg", "Is already downloading");
            isJoiningSphere = false;

            return;
        }

        //Add to downloading list
        AppSingleton.getSingleton().addDownloadingSphere(sphereRemote);

        loadingPanel.show( String.format("Opening %s ...", sphereRemote.getString("name")) );

        final BaseJoinCodeActivity activity = this;
        SyncManager.getSingleton().downloadSphere(sphereRemote, this, new SyncManager.DownloadCompleteCallback() {
            @Override
            public void downloadFinished(Sphere sphere) {

                Log.d("msg", "downloadFinished (callback)");

                loadingPanel.hide();

                //Remove from downloading list
                AppSingleton.getSingleton().removeDownloadingSphere(sphereRemote);

                // A null sphere means the download failed; this is only logged and the user stays
                // on this screen.
                if (sphere != null) {
                    Log.d("msg", "Successfully");

                    AppSingleton.getSingleton().goTo3DView(sphere, activity);

                } else {
                    Log.d("msg", "with error");
                }

                // Cleared on both success and failure.
                isJoiningSphere = false;
            }
        }, new SyncManager.DownloadProgressCallback() {
            @Override
            public void progressUpdate(float progress) {
                Log.d("msg", "downloadProgress " + progress);
                loadingPanel.updateProgress(progress);
            }
        });
    }

    /**
     * Fetches the owner, counts Friendship rows linking the two users in either direction, creates
     * one when none exists, then may copy the token's cell number to the current user.
     */
    protected void setupFriendship(final ParseUser friend, final ParseObject token) {
        Log.d("msg", "setupFriendship");
        Log.d("msg", "token.cellNumber is " + token.getString("cellNumber"));
        friend.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    Log.d("msg", "Success fetching friend user");

                    final ParseUser me = ParseUser.getCurrentUser();

                    //query for possible friendships in either direction
                    ParseQuery<ParseObject> friendshipQuery1 = new ParseQuery<ParseObject>("Friendship");
                    friendshipQuery1.whereEqualTo("user1", me);
                    friendshipQuery1.whereEqualTo("user2", friend);

                    ParseQuery<ParseObject> friendshipQuery2 = new ParseQuery<ParseObject>("Friendship");
                    friendshipQuery2.whereEqualTo("user1", friend);
                    friendshipQuery2.whereEqualTo("user2", me);

                    ArrayList<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
                    queries.add(friendshipQuery1);
                    queries.add(friendshipQuery2);

                    // OR of both directions, so an existing row is found whichever user is user1.
                    // A count of 0 leads to addFriendToCurrentUser.
                    ParseQuery<ParseObject> friendshipQuery = ParseQuery.or(queries);
                    friendshipQuery.countInBackground(new CountCallback() {
                        @Override
                        public void done(int count, ParseException e) {
                            if(e == null) {
                                Log.d("msg", "Friendship count: " + count);

                                if (count == 0) {
                                    //Create Friendship
                                    AppSingleton.getSingleton().addFriendToCurrentUser(friend);
                                }

                                //only for tokens that are not group tokens
                                if (!token.containsKey("isGroupToken") || token.getInt("isGroupToken") == 0) {
                                    Log.d("msg", "aqui 1");
                                    //update my own user cellphone number with the one in token
                                    if (token.containsKey("cellNumber") && !me.containsKey("cellNumber")) {
                                        Log.d("msg", "aqui 2");
                                        me.put("cellNumber", token.getString("cellNumber"));
                                        // Saved in the background, and the outcome is not checked.
                                        me.saveInBackground();
                                    }
                                }
                            }
                            else {
                                Log.d("msg", "Exception while trying to count freindships: " + e);
                            }
                        }
                    });

                } else {
                    Log.d("msg", "Exception fetching user: " + e);
                }
            }
        });
    }
}
