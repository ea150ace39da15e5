/*
 * Holds app-wide state. The constructor publishes itself as the static instance that getSingleton
 * returns, builds three DAOs that share one database helper, and then asks SyncManager to check
 * for pending spheres. Screens read and write the current Sphere and the atlas bitmaps through it,
 * and both goTo3DView variants set the current sphere just before starting the OpenGL activity.
 * Remote spheres being downloaded are tracked in a list and matched by object id. The remaining
 * methods wrap Parse calls for anonymous-user setup, friendships and invite state.
 */
package com.teldarel.socialsphere;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.teldarel.socialsphere.db.SphereDAO;
import com.teldarel.socialsphere.db.TileAttachmentDAO;
import com.teldarel.socialsphere.db.TileDAO;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class AppSingleton {
    /**
     * Assigned by the constructor, so it is null until the first AppSingleton is created; a later
     * construction replaces it.
     */
    public static AppSingleton singleton;
	protected Context appContext;
	protected ArrayList<Bitmap> atlasTiles;

    protected SphereDAO sphereDAO;
    protected TileDAO tileDAO;
    protected TileAttachmentDAO tileAttachmentDAO;
    protected Sphere sphereDataObject;
    /**
     * Remote spheres currently downloading, always compared by object id rather than by instance.
     */
    protected ArrayList<ParseObject> downloadingSpheres;

	public AppSingleton(Context _appContext) {
		System.out.println("AppSingleton constructor");
		// The static instance is published first, so it is already set before SyncManager is
		// called at the end of the constructor.
		singleton = this;
        sphereDAO = new SphereDAO(_appContext);
        // The tile and attachment DAOs reuse the sphere DAO's helper, so all three work through
        // one database helper.
        tileDAO = new TileDAO(_appContext, sphereDAO.getDBHelper());
        tileAttachmentDAO = new TileAttachmentDAO(_appContext, sphereDAO.getDBHelper());
        downloadingSpheres = new ArrayList<ParseObject>();
        appContext = _appContext;
        SyncManager.getSingleton().checkForPendingSpheres(appContext);
	}

    /**
     * Acts only when the current Parse user has no object id, meaning it has not been saved to the
     * server yet. It fills placeholder first and last names, saves in the background, and on
     * success links the current installation to the user. Any exception, including one raised when
     * there is no current user, is caught and ignored.
     */
    public void setupAnonymousUser() {
        try {
            if (ParseUser.getCurrentUser().getObjectId() == null) {
                Log.d("msg", "First time creating anonymoys user. Lets save it in background");
                ParseUser.getCurrentUser().put("firstName", "Anonymous");
                ParseUser.getCurrentUser().put("lastName", "User");
                ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {

                    @Override
                    public void done(ParseException e) {
                        try {
                            if (e == null) {
                                Log.d("msg", "Successfully saved anonymous user on background");
                                // This runs only after a successful save, once the user exists on
                                // the server, so the installation gets a pointer to a stored user.
                                ParseInstallation.getCurrentInstallation().put("user", UserHelper.getMeWithoutData());
                                ParseInstallation.getCurrentInstallation().saveInBackground();
                            } else {
                                Log.d("msg", "Error while trying to save anonymoys user: " + e);
                            }
                        } catch (Exception e2) {

                        }
                    }

                });
            }
        } catch (Exception e) {

        }
    }

	public static AppSingleton getSingleton() {
		return singleton;
	}

    public Sphere getSphereDataObject() {
        return sphereDataObject;
    }

    public void setSphereDataObject(Sphere _sphereDataObject) {
        Log.d("msg", "Setting sphere data object");
        this.sphereDataObject = _sphereDataObject;
    }

	public void setAtlasTiles(ArrayList<Bitmap> atlasTiles) {
		this.atlasTiles = atlasTiles;
	}

	public ArrayList<Bitmap> getAtlasTiles() {
		return atlasTiles;
	}

	public Context getAppContext() {
		return appContext;
	}

    public SphereDAO getSphereDAO() {
        return this.sphereDAO;
    }

    public TileDAO getTileDAO() {
        return this.tileDAO;
    }

    public TileAttachmentDAO getTileAttachmentDAO() {
        return this.tileAttachmentDAO;
    }

    /**
     * Matching is by object id, so a different ParseObject instance for the same remote sphere
     * still counts as downloading.
     */
    public boolean isDownloadingSphere(ParseObject sphereRemote) {
        boolean retVal = false;
        if (this.downloadingSpheres.size() > 0) {
            for (ParseObject parseObject : this.downloadingSpheres) {
                if (parseObject.getObjectId().equals(sphereRemote.getObjectId())) {
                    retVal = true;
                    break;
                }
            }
        }
        return retVal;
    }

    public void addDownloadingSphere(ParseObject parseObject) {
        this.downloadingSpheres.add(parseObject);
    }

    /**
     * Removes only the first entry with a matching object id; index tracks the for-each position,
     * and the break right after remove ends the loop before its iterator can detect the change. No
     * match leaves the list unchanged.
     */
    public void removeDownloadingSphere(ParseObject sphereRemote) {
        int index = 0;
        for (ParseObject parseObject : this.downloadingSpheres) {
            if (parseObject.getObjectId().equals(sphereRemote.getObjectId())) {
                this.downloadingSpheres.remove(index);
                break;
            }
            index++;
        }
    }

    /**
     * Returns true as soon as any network reported by the ConnectivityManager is in the CONNECTED
     * state. A missing service, a null array or no connected network yields false.
     */
    public boolean isNetworkReachable(Context context) {
        ConnectivityManager connec;
        connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connec != null) {
            NetworkInfo[] info = connec.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void goTo3DView(Sphere _sphereDataObject, Context context) {
        Log.d("msg", "AppSingleton::goTo3DView");
        // Local tiles are loaded before the sphere is handed to the 3D view.
        _sphereDataObject.loadLocalTiles();
        Intent intent = new Intent(context, SphereViewOpenglES20Activity.class);
        intent.putExtra("isNewSphere", false);
        // CLEAR_TOP closes the activities above an existing 3D activity in the task rather than
        // stacking a second copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The current sphere is stored before startActivity, so it is already in place when the
        // new activity launches.
        sphereDataObject = _sphereDataObject;
        context.startActivity(intent);
    }

    public void goTo3DViewAndReplaceActivityStack(Sphere _sphereDataObject, Context context) {
        Log.d("msg", "AppSingleton::goTo3DView");
        Log.d("msg", "Sphere object id is " + _sphereDataObject.getObjectId());
        _sphereDataObject.loadLocalTiles();
        Intent intent = new Intent(context, SphereViewOpenglES20Activity.class);
        intent.putExtra("isNewSphere", false);
        // NEW_TASK together with CLEAR_TASK empties the task, so the 3D activity becomes its only
        // activity and Back does not return to the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        sphereDataObject = _sphereDataObject;
        context.startActivity(intent);
    }


    /**
     * Saves a Friendship pairing a pointer to the current user as user1 with the given user as
     * user2, and adds read and write access for user2 to the object's ACL.
     */
    public void addFriendToCurrentUser(ParseUser userTo) {
        Log.d("msg", "AppSingleton::addFriendToCurrentUser");
        ParseUser userFrom = (ParseUser) ParseUser.createWithoutData("_User", ParseUser.getCurrentUser().getObjectId());

        ParseObject friendship = new ParseObject("Friendship");
        friendship.put("user1", userFrom);
        friendship.put("user2", userTo);
        friendship.getACL().setReadAccess(userTo, true);
        friendship.getACL().setWriteAccess(userTo, true);
        friendship.setACL(friendship.getACL());
		friendship.saveInBackground();
        Log.d("msg", "TODO::::::update friends role");
    }

    /**
     * Finds Invite objects whose tokens array contains the given token. Only when exactly one
     * matches does it set state to 2 and record the current user as the one who accepted; zero or
     * several matches just log the count.
     */
    public void sharingChangeInviteStateIfNeeded(ParseObject token) {
        Log.d("msg", "sharingChangeInviteStateIfNeeded: " + token.getObjectId());
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Invite");
        ArrayList<ParseObject> tokensList = new ArrayList<ParseObject>();
        tokensList.add(token);
        query.whereContainsAll("tokens", tokensList);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null)  {
                    Log.d("msg", "Find object for changing invite state done with count: " + objects.size());
                    if (objects.size() == 1) {
                        Log.d("msg", "Will change invite state");
                        ParseObject invite = objects.get(0);
                        invite.put("state", 2);
                        invite.put("userAcceptedInvite", UserHelper.getMeWithoutData());
                        invite.saveInBackground();
                    }
                } else {
                    Log.d("msg", "Find object for chanching invite state done with exception: " + e);
                }
            }
        });
    }

}
