/*
 * Runs the shared logic of the sphere screens: menu actions for chat, profile and adding pictures
 * or videos, saving newly picked tiles, and polling the server for changes. Picked items arrive
 * through addNewTiles(Intent), which fills the four newTiles lists; addNewTiles() then creates and
 * saves the tiles and hands the slow work to a background thread, which clears those lists when it
 * is done. A Timer started by setupCheckForUpdatesTimer fires every five seconds and posts to a
 * Handler, which launches a LoadDataInBackgroundTask that runs checkForSocialActivity,
 * checkForNewTiles and checkForChatMessages in that order on a worker thread. Each check captures
 * the current sphere and gives up if the field points elsewhere after a network call, and each
 * guards itself with its own checking flag. After tile changes, spheres below 64 tiles get a
 * rebuilt texture atlas, and larger ones are handed to tile cycling through hook methods that
 * subclasses override.
 */
package com.teldarel.socialsphere.activities;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teldarel.socialsphere.ActionWithTutorial;
import com.teldarel.socialsphere.ChatManager;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.SyncManager;
import com.teldarel.socialsphere.Tile;
import com.teldarel.socialsphere.TutorialManager;
import com.teldarel.socialsphere.WhirliiNotifications;
import com.teldarel.socialsphere.db.TileType;
import com.teldarel.socialsphere.opengl3d.TextureMapBuilder;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses must implement is3DScreen and may override the no-op hooks at the end of the class;
 * some of those hooks are called on worker threads and others on the UI thread, as noted at each
 * call.
 */
public abstract class BaseSocialActivity extends MenuBaseActivity implements MenuActivityInterface {

    /**
     * Sphere currently on screen; background work copies it into a local theSphere and compares
     * the two after each blocking call to detect that the screen moved to another sphere.
     */
    protected Sphere sphere;

    /**
     * Request codes for startActivityForResult; of these, this class itself starts only
     * REQUEST_UNIFIED_CAMERA_ADD.
     */
    public static final int REQUEST_UNIFIED_CAMERA_ADD = 1;
    public static final int REQUEST_UNIFIED_CAMERA_NEW_SPHERE = 2;
    public static final int REQUEST_ADD_SONG = 3;
    public static final int REQUEST_INFO_ACTIVITY = 4;

    /**
     * Local broadcast action sent by checkForNewTiles after new remote tiles were synced, with the
     * sphere's id in the "objectId" extra.
     */
    public static final String GOT_NEW_TILES = "BaseSocalActivityGotNewTiles";

    /**
     * Static, so shared by every instance of every subclass; addTilesToWaitingCycling appends tile
     * indices to it only when it is not null.
     */
    protected static ArrayList<Integer> waitingTiles = null;
    protected static ArrayList<Integer> currentTiles = null;
    /**
     * Object ids of highlighted tiles; checkForSocialActivity reads its size and appends to it, so
     * it must be set before polling starts.
     */
    protected static ArrayList<String> highlightedTiles = null;

    /**
     * Parallel lists where the same index describes the same picked item; filled by
     * addNewTiles(Intent), read by addNewTiles() and reset to null by its background thread.
     */
    protected ArrayList<String> newTilesPaths;
    protected ArrayList<Integer> newTilesOrientations;
    protected ArrayList<Integer> newTilesIds;
    protected ArrayList<TileType> newTilesTypes;

    protected boolean showingSubActivity;
    /**
     * Re-entrancy guard for checkForSocialActivity; set after the early guards pass and cleared on
     * every later return path.
     */
    protected boolean checkingUpdatesSocialActivity;

    /**
     * Re-entrancy guard for checkForNewTiles, cleared on each return path, including the
     * ParseException catch.
     */
    protected boolean checkingUpdatesNewTiles;

    /**
     * Reset at the start of each social check and set when any commented or liked tile was found;
     * LoadDataInBackgroundTask reads it to decide whether to broadcast "updateSocialData".
     */
    protected boolean haveNewSocialActivity;
    /**
     * Creation time of the last notification seen, passed as the lower bound of the next
     * notification query; null before the first one.
     */
    protected Date lastTimeCheckedSocialActivity = null;

    protected ChatFragment chatFragment;

    protected Timer timer;
    /**
     * The tutorial-guarded action that was deferred because its tutorial was shown instead; set by
     * toggleChat and showAddDialog.
     */
    protected ActionWithTutorial actionInQueue;

    /**
     * True from the moment the camera screen is launched for adding until the background save in
     * addNewTiles() finishes.
     */
    protected boolean addingNewTiles;

    /**
     * Re-entrancy guard for checkForChatMessages.
     */
    protected boolean checkingChatMsgs;

    public MenuFragment getMenu() {
        return menu;
    }

    /**
     * The first call only creates the chat fragment, binds it to the sphere and adds it with a
     * fade, without any tutorial check; later calls hide it when visible, or show it once its
     * tutorial no longer has to be shown.
     */
    public void toggleChat() {
        if (chatFragment == null) {
            Log.d("msg", "Creating chat fragment");

            FragmentTransaction ft = getFragmentManager().beginTransaction();

            chatFragment = new ChatFragment();
            chatFragment.setSphere(sphere);
            ft.add(R.id.sphere_view_chat_parent, chatFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            ft.commit();
        } else {
            if (chatFragment.isVisible()) {
                chatFragment.hide();
            } else {
                // before showing, check for tutorial
                ActionWithTutorial action = ActionWithTutorial.CHAT;

                if (TutorialManager.mustShowTutorial(action, this)) {
                    TutorialManager.showTutorial(action, this);
                    // The chat is not opened here; the action is remembered as pending while the
                    // tutorial is on screen.
                    actionInQueue = action;
                } else {
                    startChat();
                }
            }
        }
    }

    /**
     * Binds the current sphere again on every show, so a fragment created for an earlier sphere
     * follows the one now displayed.
     */
    private void startChat() {
        chatFragment.setSphere(sphere);
        chatFragment.show();
    }

    /**
     * Opens the camera/gallery screen for adding tiles, unless the ADD tutorial must be shown
     * first or the sphere is full.
     */
    protected void showAddDialog() {
        // before showing, check for tutorial
        ActionWithTutorial action = ActionWithTutorial.ADD;

        if (TutorialManager.mustShowTutorial(action, this)) {
            TutorialManager.showTutorial(action, this);
            actionInQueue = action;
        } else {

            // At 2000 tiles or more the camera screen is not opened and only the toast appears.
            if (sphere.getNumOfTiles() >= 2000) {

                // if sphere has reached the tiles limit, then show a toast and do not proceed
                Log.d("msg", "Reached 1000 tiles limit");
                Toast.makeText(BaseSocialActivity.this, "A sphere can only contain up to 1000 pictures", Toast.LENGTH_LONG).show();
            } else {
                // Both flags are set before launching; the result comes back with
                // REQUEST_UNIFIED_CAMERA_ADD.
                showingSubActivity = true;
                Intent intent = new Intent(BaseSocialActivity.this, UnifiedCameraActivity.class);

                addingNewTiles = true;

                startActivityForResult(intent, REQUEST_UNIFIED_CAMERA_ADD);
            }
        }
    }

    /**
     * Requires the four newTiles lists to be filled and aligned. Tile objects are created and the
     * sphere is saved locally on the calling thread; full-resolution saving, atlas rebuilding,
     * cloud upload and cycling setup then run on a new thread.
     */
    public void addNewTiles() {
        // add tiles and then rebuild the spheres (local and remote)
        // we can let the request for updating the remote object asynchronous

        Log.d("msg", "Adding new tiles " + newTilesPaths.size());

        // Captured before the new tiles are created, so it is both the old count and the index of
        // the first new tile: a sphere with 60 tiles adding 10 gives 60, and the new tiles sit at
        // 60..69.
        final int currNumOfTiles = sphere.getNumOfTiles();

        sphere.createNewTilesObjects(newTilesPaths.size(), newTilesTypes, newTilesPaths);
        // Keeps the stored image count equal to the tile count that now includes the new tiles.
        sphere.setNumImages(sphere.getNumOfTiles());

        sphere.saveLocal();

        // The thread works on this captured sphere even if the sphere field is switched while it
        // runs.
        final Sphere theSphere = sphere;

        final BaseSocialActivity activity = this;

        Thread saveImageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                theSphere.saveFullresPicturesOnLocalStorageSynchronous(currNumOfTiles, newTilesPaths, newTilesOrientations, newTilesIds, activity);
                Log.d("msg", "After saving pictures on local storage");

                // The subclass hook runs only while the activity is still active, and it runs on
                // this worker thread.
                if (activity.isActive()) {
                    afterSavingNewPictures();
                }

                // Only a sphere that had fewer than 64 tiles before adding gets its atlas rebuilt
                // here: 60 tiles rebuilds, 64 tiles does not.
                if (currNumOfTiles < 64) {

                    // if we add pictures to a sphere with < 64 tiles, then we should create the atlas here

                    try {
                        // Waits two seconds before building; an exception from the sleep, the
                        // build or the atlas save is caught below, and the upload and cycling
                        // steps still run afterwards.
                        Thread.sleep(2000L);

                        TextureMapBuilder tmBuilder = new TextureMapBuilder();
                        // The builder receives a clone of the tile list, so it iterates a snapshot
                        // while other code may change the sphere's list.
                        final ArrayList<Bitmap> atlasPages = tmBuilder.buildTextureMap(theSphere, (ArrayList<Tile>) theSphere.getTiles().clone(), activity, null, null);
                        Log.d("msg", "After rebuilding texturemap");

                        // The new atlas reaches the 3D view only if the screen still shows this
                        // sphere, and the rebuild is posted to the UI thread.
                        if (sphere == theSphere && is3DScreen()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.rebuildSphere3D(atlasPages);
                                }
                            });
                        }

                        System.out.println("will save texture map pages to local storage " + atlasPages.size());
                        theSphere.saveAtlasTextureOnLocalStorage(atlasPages, activity, new Sphere.FinishWritingTextureAtlasCallback() {
                            @Override
                            public void finishedWritingTextureAtlas() {
                            }
                        });
                    } catch (Exception e) {
                        Log.d("msg", "Exception while sleeping: " + e);
                        e.printStackTrace();
                    }
                }

                // save the sphere to the cloud, unless it is a vendor sphere that the current user does not own
                if (theSphere != null) {
                    // Uploads unless the sphere is a vendor sphere whose owner is not the current
                    // user.
                    if (!theSphere.isVendorSphere() || theSphere.isCurrUserTheOwner()) {
                        SyncManager.getSingleton().sendUpdatedSphereToCloud(theSphere, activity);
                    }

                    // Tile cycling is set up only if the activity still shows the same sphere.
                    if (sphere == theSphere && is3DScreen() && theSphere.getNumOfTiles() > 64) {

                        // Worked cases: 60 plus 10 gives 70 with the old count at most 64, so
                        // cycling is set up; 64 plus 5 also sets it up; 80 plus 5 calls
                        // addTilesToWaitingCycling(80), which queues indices 80..84.
                        if (currNumOfTiles <= 64) {

                            // just setup tile cycling
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The activity may have stopped between posting and running,
                                    // so the check is repeated on the UI thread.
                                    if (!activity.isActive()) {
                                        Log.d("msg", "Early return from self.isActive");
                                    } else {
                                        setupTileCycling();
                                    }
                                }
                            });

                        } else {
                            // user sees 64 tiles / already cycling => tiles will be auto-added to the cycle
                            addTilesToWaitingCycling(currNumOfTiles);
                        }
                    }

                    // Clearing the lists and the adding flag happens on this worker thread, after
                    // the pictures have been written.
                    newTilesPaths = null;
                    newTilesOrientations = null;
                    newTilesIds = null;
                    newTilesTypes = null;
                    addingNewTiles = false;
                }
            }
        });
        saveImageThread.start();
    }

    /**
     * Adds what the camera or gallery screen returned for REQUEST_UNIFIED_CAMERA_ADD: its
     * pictures, or its videos when it reports isVideo, up to 2000 tiles in the sphere.
     */
    protected void addNewTiles(Intent data) {
        // The camera screen returns one kind of media per result, so a single flag decides the
        // tile type of every item.
        boolean isVideo = data.getBooleanExtra("isVideo", false);

        ArrayList<String> imagesPaths = data.getStringArrayListExtra("SelectedImagesPaths");
        ArrayList<Integer> imagesOrientations = data.getIntegerArrayListExtra("SelectedOrientations");
        ArrayList<Integer> imagesIds = data.getIntegerArrayListExtra("SelectedImagesIds");
        final ArrayList<TileType> types = new ArrayList<TileType>();

        // keep the sphere at 2000 tiles at most
        if (sphere.getNumOfTiles() + imagesPaths.size() > 2000) {
            int qtToRemove = sphere.getNumOfTiles() + imagesPaths.size() - 2000;
            for (int i = 0; i < qtToRemove; i++) {
                imagesPaths.remove(imagesPaths.size() - 1);
                imagesOrientations.remove(imagesOrientations.size() - 1);
                imagesIds.remove(imagesIds.size() - 1);
            }
        }

        Log.d("msg", "images paths " + imagesPaths.size() + " " + imagesPaths);

        // types gets one entry per remaining path, matching the other lists index for index.
        if (isVideo) {
            Log.d("msg", "Adding videos");
            for (int i = 0; i < imagesPaths.size(); i++) {
                types.add(TileType.TILE_TYPE_VIDEO);
            }
        } else {
            Log.d("msg", "Adding pictures");
            for (int i = 0; i < imagesPaths.size(); i++) {
                types.add(TileType.TILE_TYPE_PICTURE);
            }
        }

        // Hands the trimmed lists to addNewTiles(), which reads them from these fields.
        newTilesPaths = imagesPaths;
        newTilesOrientations = imagesOrientations;
        newTilesIds = imagesIds;
        newTilesTypes = types;

        addNewTiles();
    }

    public void menuChatTapped(View v) {
        Log.d("msg", "BaseSocialActivity::menuChatTapped");
        // The menu is hidden at once, before the chat is toggled.
        menu.hideImmediately();
        toggleChat();
    }

    public void menuOpenProfile(View v) {
        menu.hideImmediately();
        Intent intent = new Intent(BaseSocialActivity.this, ProfileActivity.class);
        startActivity(intent);
    }

    /**
     * Polling task that holds the activity only weakly; as an inner class it calls the enclosing
     * activity's check methods directly, and those block on network calls inside doInBackground.
     */
    protected class LoadDataInBackgroundTask extends AsyncTask<Void, Void, Void> {

        WeakReference<BaseSocialActivity> activityRef;

        LoadDataInBackgroundTask(BaseSocialActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Pass-through override with no extra work.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Skips every check once the activity has been collected or is no longer active.
            if (activityRef.get() != null && activityRef.get().isActive()) {
                // The three checks run one after another on the same worker thread, so a slow one
                // delays the others.
                checkForSocialActivity();
                checkForNewTiles();
                checkForChatMessages();

                // Reflects only the social check that just ran, because that check resets the flag
                // at its start.
                if (haveNewSocialActivity) {
                    // notify listeners that social data was updated
                    Intent intent = new Intent("updateSocialData");
                    LocalBroadcastManager.getInstance(activityRef.get()).sendBroadcast(intent);
                }
            }

            return null;
        }

        /**
         * Pass-through override with no extra work.
         */
        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
        }
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must be called on the UI thread;
     * each tick of the Timer thread posts there, because AsyncTask.execute has to be called from
     * the main thread.
     */
    protected void setupCheckForUpdatesTimer() {

        final Handler handler = new Handler();
        final BaseSocialActivity activity = this;
        final TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // check updates
                            LoadDataInBackgroundTask asyncTask = new LoadDataInBackgroundTask(activity);
                            // A new task is created on every tick; overlapping work is held back
                            // by the checking flags of each check rather than here.
                            asyncTask.execute();

                        } catch (Exception e) {
                            Log.d("msg", String.format("Error while executing LoadDataInBackgroundTaks %s", e.toString()));
                        }
                    }
                });
            }
        };
        timer = new Timer();
        // First run after five seconds, then every five seconds until the timer is cancelled.
        timer.schedule(doAsynchronousTask, 5000, 5000);
    }

    /**
     * Fetches unseen tile notifications since the last check, merges them into the sphere's unseen
     * list, highlights the local tiles they name, and reloads likes and comments of commented or
     * liked tiles.
     */
    protected void checkForSocialActivity() {

        // These early returns happen before the guard flag is set, so they leave it untouched.
        if (sphere == null || checkingUpdatesSocialActivity || sphere.getRemoteObject().getObjectId() == null || !sphere.getRemoteObject().isDataAvailable() || !sphere.isSocialDataLoaded() || ParseUser.getCurrentUser().getObjectId() == null) {
            return;
        }
        checkingUpdatesSocialActivity = true;

        final Sphere theSphere = sphere;

        haveNewSocialActivity = false;

        List<ParseObject> notifications = WhirliiNotifications.getTileUnseenNotifications(sphere, lastTimeCheckedSocialActivity);

        // The query blocks, so the sphere may have changed or the activity stopped meanwhile; the
        // flag is released before returning.
        if (sphere == null || theSphere == null || sphere != theSphere || !isActive()) {
            checkingUpdatesSocialActivity = false;
            return;
        }

        if (notifications != null && ParseUser.getCurrentUser().getObjectId() != null) {

            if (notifications.size() > 0) {
                // The last element's creation time becomes the next lower bound: with three
                // notifications returned, the third one's createdAt is used.
                ParseObject last = notifications.get(notifications.size() - 1);
                lastTimeCheckedSocialActivity = last.getCreatedAt();
            }

            ArrayList<String> tilesIdsWithNewActivity = new ArrayList<>();

            for (ParseObject o : notifications) {

                WhirliiNotifications.Type notifType = WhirliiNotifications.Type.fromInt(o.getInt("type"));

                // Only comments and tile likes trigger a refresh of the tile; other notification
                // types still go into the unseen list and the highlighting below.
                if (notifType == WhirliiNotifications.Type.COMMENT || notifType == WhirliiNotifications.Type.LIKE_TILE) {
                    String tileId = o.getString("tileId");
                    if (!tilesIdsWithNewActivity.contains(tileId)) {
                        tilesIdsWithNewActivity.add(tileId);
                    }
                }
            }

            // here, we will refresh tile unseen notifications, which will be used for highlighting
            ArrayList<ParseObject> tileUnseenNotifications = sphere.getTileUnseenNotifications();

            if (tileUnseenNotifications == null) {
                tileUnseenNotifications = new ArrayList<ParseObject>();
                sphere.setTileUnseenNotifications(tileUnseenNotifications);
            }

            // Every fetched notification is appended, whatever its type.
            tileUnseenNotifications.addAll(notifications);

            // then highlight the tiles
            int tilesToHighlightBefore = highlightedTiles.size();

            for (ParseObject updatedObj : notifications) {
                final String tileId = updatedObj.getString("tileId");

                if (!highlightedTiles.contains(tileId)) {
                    // highlight only tiles that exist locally
                    ArrayList<Tile> tilesClone = (ArrayList<Tile>) sphere.getTiles().clone();

                    boolean found = false;
                    for (Tile tile : tilesClone) {

                        if (tile.getObjectId() == null) {
                            continue;
                        }

                        if (tile.getObjectId().equals(tileId)) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        highlightedTiles.add(tileId);
                    }
                }
            }

            int tilesToHighlightAfter = highlightedTiles.size();

            // Highlighting is redrawn on the UI thread only when the set grew and the screen is
            // 3D.
            if (tilesToHighlightAfter != tilesToHighlightBefore && is3DScreen()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doTileHighlighting();
                    }
                });
            }

            if (tilesIdsWithNewActivity.size() > 0) {
                for (String tileId : tilesIdsWithNewActivity) {

                    // Set inside the loop, so it becomes true whenever at least one tile id was
                    // collected.
                    haveNewSocialActivity = true;

                    if (sphere == null) {
                        checkingUpdatesSocialActivity = false;
                        return;
                    }

                    Tile tile = sphere.getTileWithId(tileId);

                    if (tile != null) {

                        try {
                            // ParseObject.refresh is a blocking network call, which is why this
                            // runs on the worker thread; afterwards the sphere is checked again.
                            tile.getRemoteObject().refresh();

                            if (sphere == null || sphere != theSphere) {
                                checkingUpdatesSocialActivity = false;
                                return;
                            }

                            // Likes and comments are reloaded only when the refreshed tile carries
                            // those keys.
                            if (tile.getRemoteObject().has("tileLikes")) {

                                if (sphere != null) {
                                    sphere.loadLikesOfTile(tile);
                                }
                            }

                            if (tile.getRemoteObject().has("tileComments")) {

                                if (sphere != null) {
                                    sphere.loadCommentsOfTile(tile);
                                }
                            }

                        } catch (ParseException e) {
                            // A failed refresh is logged and the loop moves on to the next tile.
                            Log.d("msg", "Exception while refreshing remote object");
                            e.printStackTrace();
                        }
                    } else {

                        Log.d("msg", "oops, tile is null");
                    }
                }

                // 2D screens get their own hook on the UI thread instead of highlighting.
                if (!is3DScreen()) {
                    final BaseSocialActivity activity = this;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.isActive()) {
                                afterGotUpdatedSocialData();
                            }
                        }
                    });
                }
            }
        }

        checkingUpdatesSocialActivity = false;
    }

    /**
     * Refreshes the sphere from the server and compares its tile list with the local tiles by
     * object id. New tiles are synced, announced and saved locally, with an atlas rebuild or
     * cycling update; when nothing is new, tiles deleted on the server are removed locally
     * instead.
     */
    protected void checkForNewTiles() {

        // Polling is skipped entirely while SyncManager is already syncing this sphere.
        if (sphere == null || !sphere.isRemoteDataLoaded() || checkingUpdatesNewTiles || sphere.getRemoteObject().getObjectId() == null || SyncManager.getSingleton().isSyncOfSphereRunning(sphere)) {
            return;
        }

        final Sphere theSphere = sphere;

        checkingUpdatesNewTiles = true;

        // Count before any sync, used for the atlas threshold and as the first index of newly
        // queued tiles.
        final int currNumOfTiles = sphere.getNumOfTiles();

        try {
            sphere.getRemoteObject().refresh();

            if (sphere == null || theSphere == null || sphere != theSphere) {
                checkingUpdatesNewTiles = false;
                return;
            }

            List<ParseObject> tiles = sphere.getRemoteObject().getList("tiles");

            ArrayList<ParseObject> uniqueNewTiles = new ArrayList<>();
            ArrayList<Tile> tilesClone = (ArrayList<Tile>) sphere.getTiles().clone();

            boolean hasNewTiles = false;

            for (ParseObject tile : tiles) {

                boolean found = false;

                for (Tile tileLocal : tilesClone) {

                    if (tileLocal.getObjectId() != null) {
                        if (tile.getObjectId().equals(tileLocal.getObjectId())) {
                            // we have this tile
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {

                    boolean hasBeenUserDeleted = false;

                    // A map from user id to the tile ids that user deleted; remote tiles listed
                    // there for the current user are not treated as new.
                    if (sphere.getRemoteObject().has("tilesDeletedPerReceipients")) {
                        Map<String, Object> tilesDeletedMap = sphere.getRemoteObject().getMap("tilesDeletedPerReceipients");

                        if (tilesDeletedMap.containsKey(ParseUser.getCurrentUser().getObjectId())) {
                            List<String> tilesUserDeleted = (List<String>) tilesDeletedMap.get(ParseUser.getCurrentUser().getObjectId());

                            for (String tileId : tilesUserDeleted) {
                                if (tileId.equals(tile.getObjectId())) {
                                    hasBeenUserDeleted = true;
                                    Log.d("msg", "User has locally deleted this tile");
                                    break;
                                }
                            }
                        }
                    }

                    if (!hasBeenUserDeleted) {
                        // server/cloud tile does not exist on local storage
                        hasNewTiles = true;
                        uniqueNewTiles.add(tile);
                    }

                }
            }

            // Computed from the remote comparison: 60 local tiles plus 7 unique new ones gives 67.
            int newNumOfTilesAfterRefresh = currNumOfTiles + uniqueNewTiles.size();

            if (hasNewTiles) {

                Log.d("msg", "We've new tiles");

                // The sync may have started during the blocking refresh, so the check is repeated
                // before syncing here.
                if (SyncManager.getSingleton().isSyncOfSphereRunning(sphere)) {
                    Log.d("msg", "We're already syncing this sphere. Will update later");
                    checkingUpdatesNewTiles = false;
                    return;
                }

                if (!isActive() || theSphere == null) {
                    checkingUpdatesNewTiles = false;
                    return;
                }

                // Blocking fetch of the new tiles; a null result means it failed, and the next
                // poll tries again.
                final ArrayList<Tile> newTiles = SyncManager.getSingleton().getNewTilesOfSphere(sphere, this);

                Log.d("msg", "After syncing finished");

                if (newTiles == null) {
                    Log.d("msg", "With error. Finishing earlier");
                    checkingUpdatesNewTiles = false;
                    return;
                }

                Log.d("msg", "Will rebuild texturemap");

                // Other listeners learn of the new tiles through the GOT_NEW_TILES broadcast,
                // keyed by the sphere's object id.
                if (theSphere != null && theSphere.getObjectId() != null) {
                    Log.d("msg", "Will send broadcast");
                    Intent intent = new Intent(GOT_NEW_TILES);
                    intent.putExtra("objectId", theSphere.getObjectId());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }

                // then rebuild the sphere myself
                final BaseSocialActivity activity = this;

                Log.d("msg", "Before");
                // The atlas rebuild needs fewer than 64 tiles before the sync, while cycling below
                // uses at most 64, so a sphere that had exactly 64 tiles skips the rebuild but can
                // still start cycling.
                if (currNumOfTiles < 64 && theSphere != null && theSphere.getTiles() != null) {

                    Log.d("msg", "Here, will start rebuild");

                    if (isActive() && is3DScreen()) {
                        Log.d("msg", "will call clear texture map bitmaps");
                        // Called on this worker thread, before the new atlas is built.
                        clearTextureMapBitmaps();
                    }

                    TextureMapBuilder tmBuilder = new TextureMapBuilder();
                    final ArrayList<Bitmap> atlasPages = tmBuilder.buildTextureMap(theSphere, (ArrayList<Tile>) theSphere.getTiles().clone(), activity, null, null);
                    Log.d("msg", "After rebuilding texturemap");

                    if (isActive() && is3DScreen()) {
                        Log.d("msg", "Will rebuild sphere");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("msg", "will call rebuild sphere 3d");
                                activity.rebuildSphere3D(atlasPages);
                            }
                        });
                    }

                    // Here the sphere and the new tiles are saved locally only inside the
                    // callback, after the atlas pages have been written.
                    theSphere.saveAtlasTextureOnLocalStorage(atlasPages, activity, new Sphere.FinishWritingTextureAtlasCallback() {
                        @Override
                        public void finishedWritingTextureAtlas() {
                            Log.d("msg", "Finish saving atlas. Here we'll save the sphere locally");
                            theSphere.saveLocal();

                            // also save tiles locally
                            for (Tile s : newTiles) {
                                s.insertOnDB();
                            }
                        }
                    });
                } else {
                    // no atlas to rebuild, so save the sphere locally right away
                    theSphere.saveLocal();

                    // also save tiles locally
                    for (Tile s : newTiles) {
                        s.insertOnDB();
                    }
                }

                // Worked case: 60 tiles before and 67 after sets up cycling on the UI thread; 80
                // before calls addTilesToWaitingCycling(80), which queues indices 80 up to the
                // current count minus one.
                if (newNumOfTilesAfterRefresh > 64 && sphere != null && is3DScreen()) {

                    if (currNumOfTiles <= 64) {

                        // just setup tile cycling

                        if (isActive()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setupTileCycling();
                                }
                            });
                        }
                    } else {
                        // user sees 64 tiles / already cycling => tiles will be auto-added to the cycle
                        addTilesToWaitingCycling(currNumOfTiles);
                    }
                }

                checkingUpdatesNewTiles = false;
            } else {
                // check for new deleted tiles
                if (theSphere.getRemoteObject().has("tilesDeleted")) {

                    List<String> tilesDeletedIdsList = theSphere.getRemoteObject().getList("tilesDeleted");

                    boolean hasDeletedTiles = false;

                    for (String id : tilesDeletedIdsList) {

                        // Only ids that still exist locally lead to a deletion.
                        Tile tile = theSphere.getTileWithId(id);

                        if (tile != null) {

                            hasDeletedTiles = true;

                            // this tile was deleted remotely, delete it locally too
                            Log.d("msg", "This tile should be deleted: " + id);
                            sphere.deleteTile(tile, false, this);
                        }
                    }

                    if (hasDeletedTiles) {
                        // The atlas and 3D sphere are regenerated once, after all deletions in
                        // this pass.
                        regenerateAtlasAndSphereAfterDelete();
                    }
                }
                checkingUpdatesNewTiles = false;
            }
        } catch (ParseException e) {
            // A failed refresh only releases the guard, and the next timer tick retries.
            Log.d("msg", "Exception while trying to refresh remote object: " + e);
            checkingUpdatesNewTiles = false;
        }
    }

    /**
     * At 64 tiles or fewer, rebuilds the atlas, pushes it to a 3D view on the UI thread, saves it
     * and stops cycling if it was running; above 64, restarts cycling only if it was already
     * running. Worked case: 70 tiles cut to 64 rebuilds the atlas and cancels cycling.
     */
    public void regenerateAtlasAndSphereAfterDelete() {
        Log.d("msg", "regenerateAtlasAndSphereAfterDelete");

        // we should now re-generate atlas and sphere
        if (sphere.getNumOfTiles() <= 64 && sphere != null && sphere.getTiles() != null) {

            TextureMapBuilder tmBuilder = new TextureMapBuilder();
            final ArrayList<Bitmap> atlasPages = tmBuilder.buildTextureMap(sphere, (ArrayList<Tile>) sphere.getTiles().clone(), this, null, null);
            Log.d("msg", "After rebuilding texturemap");

            if (isActive() && is3DScreen()) {
                final BaseSocialActivity activity = this;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.rebuildSphere3D(atlasPages);
                    }
                });
            }

            sphere.saveAtlasTextureOnLocalStorage(atlasPages, this, new Sphere.FinishWritingTextureAtlasCallback() {
                @Override
                public void finishedWritingTextureAtlas() {

                }
            });

            if (isTileCycling()) {
                cancelCyclingTimer();
            }

        } else if (isTileCycling()) {
            setupTileCycling();
        }
    }

    /**
     * Fetches chat messages newer than the last cached one, merges those not yet cached, updates
     * the unread badge on the UI thread and tells a visible chat fragment to reload.
     */
    protected void checkForChatMessages() {

        final Sphere theSphere = sphere;

        if (sphere == null || sphere.getObjectId() == null || sphere.getRemoteObject() == null || !sphere.getRemoteObject().isDataAvailable() || checkingChatMsgs) {
            return;
        }

        checkingChatMsgs = true;

        Date lastDate = null;

        // With an empty cache lastDate stays null, so the query gets no lower bound.
        if (sphere.getCachedChatMessages().size() > 0) {
            ParseObject last = sphere.getCachedChatMessages().get(sphere.getCachedChatMessages().size() - 1);
            lastDate = last.getCreatedAt();

            if (lastDate == null) {
                // message hasn't been synced to server yet => use local time
                lastDate = new Date();
            }
        }

        if (lastDate != null) {
            // The bound is moved back three seconds, so recent messages come back again and the
            // check below drops them: a createdAt of 100000 ms queries from 97000 ms.
            lastDate = new Date(lastDate.getTime() - 3000);
        }

        List<ParseObject> newMessages = ChatManager.getMessagesOfSphere(sphere.getRemoteObject(), lastDate);

        if (newMessages == null || newMessages.size() == 0 || sphere == null || theSphere == null || sphere != theSphere) {
            checkingChatMsgs = false;
            return;
        }

        ArrayList<ParseObject> messages = new ArrayList<>(sphere.getCachedChatMessages());

        boolean hasNewMsgs = false;

        int localNewMsgsCount = 0;

        if (sphere.getCachedChatMessages().size() > 0) {

            // check if hasNewMsgs by comparing messages with newMessages

            ArrayList<ParseObject> originalMsgs = sphere.getCachedChatMessages();

            for (ParseObject newMsg : newMessages) {

                boolean found = false;

                // Each fetched message is matched only against the last 11 cached messages: with
                // 20 cached, indices 19 down to 9.
                int minIndex = originalMsgs.size() - 11;
                if (minIndex < 0) {
                    minIndex = 0;
                }

                for (int i = originalMsgs.size() - 1; i >= minIndex; i--) {
                    ParseObject msg = originalMsgs.get(i);

                    // a message with no objectId has not been saved yet, so it matches no fetched one
                    if (msg.getObjectId() != null && msg.getObjectId().equals(newMsg.getObjectId())) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    messages.add(newMsg);
                    hasNewMsgs = true;
                    localNewMsgsCount++;
                }
            }
        } else {
            // With an empty cache every fetched message is taken, and only messages the current
            // user has not marked as viewed count as unread.
            messages.addAll(newMessages);
            hasNewMsgs = true;

            // also, we should count how many new msgs have I received (some of them might be seen on other devices)
            for (ParseObject newMsg : newMessages) {
                if (newMsg.containsKey("viewed")) {
                    List<Object> viewed = newMsg.getList("viewed");

                    boolean currUserViewedThis = false;

                    for (Object userViewedAsObj : viewed) {

                        // Each "viewed" entry is cast to a ParseObject and compared with the
                        // current user by object id.
                        ParseObject userViewed = (ParseObject) userViewedAsObj;

                        // This flag becomes true when the current user appears in the "viewed"
                        // list, and such messages are not counted as unread.
                        if (userViewed.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                            currUserViewedThis = true;

                        }
                    }

                    if (!currUserViewedThis) {
                        localNewMsgsCount++;
                    }
                } else {
                    localNewMsgsCount++;
                }
            }
        }

        // Nothing new means the cache and badge stay as they are.
        if (!hasNewMsgs) {
            checkingChatMsgs = false;
            return;
        }

        Log.d("msg", "has new chat messages");

        // The cache is replaced before the active check, so it is updated even when the activity
        // has stopped.
        sphere.setCachedChatMessages(messages);

        if (!isActive()) {
            checkingChatMsgs = false;
            return;
        }

        final int newMsgsCount = localNewMsgsCount;

        if (newMsgsCount > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The new count is added to the number currently on the badge, read back from
                    // its text view.
                    updateChatNotificationsCount(getPreviousChatNotificationsCount() + newMsgsCount);
                }
            });
        }

        if (chatFragment != null && chatFragment.isVisible()) {

            final BaseSocialActivity activity = this;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // notify the chat fragment that new messages were loaded
                    Intent intent = new Intent("NOTIF_LOADED_CHAT_MESSAGES");
                    // The sphere field is read when the runnable runs on the UI thread, not when
                    // it was posted.
                    intent.putExtra("objectId", sphere.getRemoteObject().getObjectId());

                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
            });
        }

        checkingChatMsgs = false;
    }

    /**
     * Negative counts are clamped to zero; zero hides the badge and bubble, and their text is set
     * to "0" so getPreviousChatNotificationsCount can still parse it.
     */
    public void updateChatNotificationsCount(int quantity) {

        if (quantity < 0) {
            quantity = 0;
        }

        TextView textView = (TextView) findViewById(R.id.sphere_view_chat_notification_text);

        if (textView != null) {

            if (quantity > 0) {
                textView.setText(String.valueOf(quantity));

                View bubble = findViewById(R.id.sphere_view_chat_notification_bubble);

                textView.setVisibility(View.VISIBLE);
                bubble.setVisibility(View.VISIBLE);

            } else {
                textView.setText("0");

                View bubble = findViewById(R.id.sphere_view_chat_notification_bubble);

                textView.setVisibility(View.GONE);
                bubble.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the badge text and parses it as an integer, giving 0 when the text view is missing; it
     * relies on the text being a number, as updateChatNotificationsCount writes it.
     */
    public int getPreviousChatNotificationsCount() {

        int prevCount = 0;

        TextView textView = (TextView) findViewById(R.id.sphere_view_chat_notification_text);

        if (textView != null && textView.getText() != null) {

            String count = textView.getText().toString();
            prevCount = Integer.parseInt(count);
        }

        return prevCount;
    }

    /**
     * Queues the indices from the old count up to the current count minus one: an old count of 80
     * with 85 tiles adds 80..84. Nothing happens while waitingTiles is null.
     */
    protected void addTilesToWaitingCycling(int currNumOfTiles) {
        if (waitingTiles != null) {
            for (int i = currNumOfTiles; i < sphere.getNumOfTiles(); i++) {
                waitingTiles.add(i);
            }
        }
    }

    /**
     * Callers post this to the UI thread with the freshly built atlas pages.
     */
    protected void rebuildSphere3D(ArrayList<Bitmap> textureMap) {
        // implemented in child classes that use 3D activities / screens
    }

    protected void afterGotUpdatedSocialData() {
        // implemented in child classes
    }

    /**
     * Called on the UI thread when a sphere grows past 64 tiles, and again from
     * regenerateAtlasAndSphereAfterDelete while cycling is running.
     */
    protected void setupTileCycling() {
        // implemented in child classes
    }

    /**
     * Called on the background save thread of addNewTiles(), while the activity is active.
     */
    protected void afterSavingNewPictures() {
        // implemented in child classes
    }

    protected void cancelCyclingTimer() {
        // implemented in child classes
    }

    /**
     * The base class never reports cycling, so regenerateAtlasAndSphereAfterDelete neither cancels
     * nor restarts it unless a subclass overrides this.
     */
    protected boolean isTileCycling() {
        return false;
    }

    /**
     * Called on a worker thread by checkForNewTiles, before an atlas rebuild.
     */
    protected void clearTextureMapBitmaps() {
        // implemented in child classes
    }

    /**
     * Called on the UI thread after the highlight set grew.
     */
    protected void doTileHighlighting() {
        // implemented in child classes
    }

    /**
     * Decides whether atlas results reach a 3D view, whether tiles are highlighted and cycled, and
     * whether 2D screens get afterGotUpdatedSocialData.
     */
    protected abstract boolean is3DScreen();

    /**
     * Uses the support FragmentManager, unlike toggleChat, and adds a new TutorialFragment to the
     * given container with slide animations on every call.
     */
    public void showTutorial(int parentContainer) {
        Log.d("msg", "MF::showTutorial");

        FragmentManager fm = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();

        TutorialFragment tutorialFragment = new TutorialFragment();

        ft.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
        ft.add(parentContainer, tutorialFragment);
        ft.commit();
    }
}
