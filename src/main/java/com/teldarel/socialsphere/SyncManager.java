package com.teldarel.socialsphere;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;

import com.teldarel.socialsphere.cloud.MediaSyncManager;
import com.teldarel.socialsphere.db.TileType;
import com.teldarel.socialsphere.opengl3d.TextureMapBuilder;
import com.teldarel.socialsphere.utilities.VideoUtils;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thi manager takes care of  synchronizing local content with the remote server. And vice-versa. 
 *
 */
public class SyncManager {

    /**
     * Spheres with a sync in progress. Entries are added and removed by reference, and the list is
     * read and changed from both the UI thread and the background upload threads, so it is only
     * touched under this manager's lock.
     */
    protected ArrayList<Sphere> spheresSyncing;
    /**
     * Also set by the constructor, so the most recently built instance is the one getSingleton
     * returns.
     */
    public static SyncManager singleton;
    public static String SYNC_NOTIFICATION_GOT_SPHERE_ID = "SYNC_GOT_SPHERE_ID"; // when just done creating the object remotely
    
    protected Thread downloadingSphereThread;

    /**
     * Returns the current singleton used across the whole app. Never returns null! If
     * it has not yet been initialized, will be created
     */
    public static SyncManager getSingleton() {
        // The lazy creation is not synchronized, so two threads calling here at the same moment
        // could each build an instance.
        if (SyncManager.singleton == null) {
            SyncManager.singleton = new SyncManager();
        }
        return SyncManager.singleton;
    }
    
    public SyncManager() {    
        // Any direct construction replaces the shared instance, and callers holding the old one
        // stop seeing the same spheresSyncing list.
        singleton = this;
        spheresSyncing = new ArrayList<Sphere>();
    }
    
    public Sphere findSphereForRemoteObject(final ParseObject remoteSphere) {
       return AppSingleton.getSingleton().getSphereDAO().getSphere(remoteSphere.getObjectId());
    }

    
    /**
     * Reads the tile cap from the integer resource tiles_limit_at_initial_download. If the
     * resource is missing, the cap is 16.
     */
    private int getDownloadTilesLimit() {
        
        int toRet = 16; //default, downloading up to 16 tiles
        try {
            Context appContext = AppSingleton.getSingleton().getAppContext();
            Resources resources = appContext.getResources();
            toRet = resources.getInteger(R.integer.tiles_limit_at_initial_download);
        } catch (Resources.NotFoundException e) {   }
        
        return toRet;
    }
    
    /**
     * Downloads the specified sphere content from the parse.com backend. Specifically downloads the tile pictures and builds the texture atlas. 
     * Will download any number of textures? No! We only download limit textures specified on resource 
     * @param sphereRemote The Parse.com remote object with the sphere. Must have a valid associated object id  
     * @param context The context of the UI activity we're currently on
     */
    public void downloadSphere(final ParseObject sphereRemote, final Activity context,  
            final DownloadCompleteCallback downloadCallback, final DownloadProgressCallback progressCallback) {

        // The sphere is stored locally and marked as syncing before any network call. If the tile
        // query fails, the local row stays with initialDownloadComplete false.
        Log.d("msg", "Download sphere " + sphereRemote);
        
        if (!sphereRemote.containsKey("tiles"))
            Log.e("msg", "Severe error. Sphere has no tiles");
        
        //1. Ok, lets save the sphere locally. Lets create the sphere object
        final Sphere sphere = new Sphere();
        sphere.loadFromParseObject(sphereRemote);
        sphere.setUpdatedAt(new Date());
        sphere.setInitialDownloadComplete(false);
        sphere.setBeingDownloaded(true); //we  have began downloading sphere
        // The returned local id becomes the sphere id. The shared prefs queue and the broadcasts
        // use this local id, not the remote objectId.
        long localID = AppSingleton.getSingleton().getSphereDAO().insertSphere(sphere);
        sphere.setSphereID(localID);
        
        addSphereToSyncingQueue(sphere);
        
        // If the remote object has no "tiles" key, only the error above is logged, and the sphere
        // is downloaded with no tiles.
        final List<ParseObject> tiles = sphereRemote.containsKey("tiles") ? sphereRemote.<ParseObject>getList("tiles") : new ArrayList<ParseObject>();
        
        final ArrayList<String> tilesIds = new ArrayList<String>();
        
        //2. Iterate over tiles and get their ids  
        for (ParseObject tile : tiles) {
            
            //check if this object id is already added
            boolean hasObjId = false;
            for (String objId : tilesIds) {
                if (objId.equals(tile.getObjectId())) {
                    hasObjId = true;
                    break;
                }
            }
            
            if (!hasObjId)
                tilesIds.add(tile.getObjectId());
        }
        
        
        Log.d("msg", "Tiles length: " + tilesIds.size());
        
        
        //3. We're using a query because we want to sort pictures by index. Also, we need to limit query. 
        final  int tilesLimit = getDownloadTilesLimit();

        // Only tiles whose objectId is in the deduplicated list are fetched. At most tilesLimit
        // rows come back, and the server takes the lowest indices first.
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("TileEntity_test");
        query.whereContainedIn("objectId", tilesIds);
        query.setLimit(tilesLimit);
        query.addAscendingOrder("index");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {

                Log.d("msg", "Done fetching tile objects");

                if (e == null) {
                    
                    final ArrayList<ParseObject> tilesRemote = new ArrayList<ParseObject>(objects);
                    // The list is sorted by "index" again on the client. This comparator never
                    // returns 0, so two tiles with the same index compare as 1 whichever order
                    // they are given in.
                    Collections.sort(tilesRemote, new Comparator<ParseObject>() {
                        @Override
                        public int compare(ParseObject tile1, ParseObject tile2) {

                            int index1 = tile1.getInt("index");
                            int index2 = tile2.getInt("index");
                            int toRet = -1;
                            if (index1 < index2)
                                toRet = -1;
                            else
                                toRet = 1;

                            return toRet;
                        }
                    });

                    int numTiles = tilesRemote.size();
                    Log.d("msg", "num of downloaded tiles " + numTiles);

                    // The preview download runs on its own and is not counted in remainingTiles,
                    // so finishSphereCreation may run before the preview is saved.
                    //start to download preview (in background) if available
                    ParseFile preview = sphereRemote.getParseFile("preview");
                    if (preview != null) {

                        preview.getDataInBackground(new GetDataCallback() {

                            @Override
                            public void done(byte[] data, ParseException e) {

                                if (e == null) {
                                    sphere.savePreviewOnLocalStorage(data, context);
                                } else {
                                    Log.d("msg", "Error loading preview");
                                }
                            }
                        });

                    } else {
                        Log.d("msg", "Preview is NULL. Strange");
                    }

                    // These three lists are shared by every downloadPicture call of this sphere. A
                    // tile is removed from remainingTiles whether its picture succeeds or fails,
                    // and the sphere is finished when that list is empty.
                    final ArrayList<Pair<ParseObject, Tile>> tilesQueue = new ArrayList<Pair<ParseObject, Tile>>();
                    final ArrayList<ParseObject> tilesDownloading = new ArrayList<ParseObject>();
                    final ArrayList<ParseObject> remainingTiles = new ArrayList<ParseObject>(tilesRemote);

                    //4. for each querie picture
                    int index = 0;
                    // The local index is the position after the client-side sort. It is not the
                    // remote "index" value; the log below prints both.
                    for (final ParseObject tileRemote : tilesRemote) {

                        //a. Lets create the tile this one represents
                        final Tile tile = sphere.createTileFromRemote(tileRemote, true, index, true);

                        //b. Lets download the picture
                        downloadPicture(context, sphere, tileRemote, tile, tilesRemote, tilesDownloading, tilesQueue, remainingTiles,
                                progressCallback, downloadCallback);

                        Log.d("msg", String.format("Tile local index: %s Tile remote index: %s", tile.getIndex(), tileRemote.getInt("index")));
                        index++;
                    }

                    // With no tiles no picture download ends the sphere, so it is finished here.
                    if (numTiles == 0) {
                        sphere.setTiles(new ArrayList<Tile>());
                        finishSphereCreation(sphere, context, downloadCallback);
                    }

                } else {
                    // On a query error the caller gets downloadFinished(null). The local sphere
                    // row inserted above stays with initialDownloadComplete false.
                    Log.d("msg", "With error: " + e);
                    downloadCallback.downloadFinished(null);
                    removeSphereFromSyncingQueue(sphere);
                }
            }
        });
    }
    
    /**
     * Starts one tile picture download, or queues the tile if too many are in flight. The tile
     * always leaves remainingTiles when its picture completes, fails or is missing. Only that path
     * (or downloadSphere, for a sphere with no tiles) calls finishSphereCreation, so it runs once,
     * when the last tile leaves.
     */
    protected void downloadPicture(final Activity context, final Sphere sphere, final ParseObject tileRemote, final Tile tile, 
            final ArrayList<ParseObject> tilesRemote,  final ArrayList<ParseObject> tilesDownloading,
            final ArrayList<Pair<ParseObject, Tile>> tilesQueue, final ArrayList<ParseObject>remainingTiles,
            final DownloadProgressCallback progressCallback, final DownloadCompleteCallback downloadCallback) {
        
        ParseFile picture = tileRemote.getParseFile("picture");
        
        if (picture != null) {
            
            // Throttling only applies to spheres with 64 or more tiles, and then caps concurrent
            // downloads at 64. Smaller spheres start every download at once.
            if (tilesRemote.size() >= 64 && tilesDownloading.size() >= 64) {
                
                Log.d("msg", "Must queue this picture " + tile.getIndex());
                Pair<ParseObject, Tile> pair = new Pair<ParseObject, Tile>(tileRemote, tile);
                tilesQueue.add(pair);
                
            } else {
                
                // The tile is recorded as in flight before the request starts, so the next loop
                // iteration sees the right count.
                tilesDownloading.add(tileRemote);
                
                picture.getDataInBackground(new GetDataCallback() {
                    
                    @Override
                    public void done(byte[] data, ParseException e) {
                        
                        Log.d("msg", "Finished downloading picture of tile " + tileRemote.getInt("index"));
                        
                        //remove this tile from list of downloading tiles
                        tilesDownloading.remove(tileRemote);
                        
                        if (e == null) {
                            
                            tile.savePictureOnLocalStorage(data, context);
                                    
                            //a. Remove from remainingTiles list since this tile has finished being downloaded
                            remainingTiles.remove(tileRemote);
                            int numTiles = tilesRemote.size();
                            // The denominator is numTiles + 1, so the first finished tile already
                            // counts as one step. For example, with numTiles = 4 and 3 tiles
                            // remaining, progress is (4 + 1 − 3) / 5 = 0.4. With 0 remaining it is
                            // 5 / 5 = 1.0.
                            float progress = (numTiles + 1 - remainingTiles.size()) / (float) (numTiles + 1);
                            
                            // Progress is only reported for successful downloads. Failed and
                            // missing pictures move remainingTiles without any callback.
                            progressCallback.progressUpdate(progress);
                            
                        } else {
                            //TODO: what if cloud is temporarily down. We end up lossing data!!! Need to mark this sphere with needing to download tiles or somethinng...
                            Log.d("msg", "Exception while trying to download this tile picture: " + e);
                            // A failed tile is dropped from remainingTiles the same as a success.
                            // The sphere then finishes without that picture saved locally.
                            remainingTiles.remove(tileRemote);
                        }
                        
                        // Callbacks from getDataInBackground run on the main thread, so
                        // finishSphereCreation and its atlas building run there too.
                        if (remainingTiles.size() == 0) {
                            //b. We are done downloading all pictures ... so lets finish sphere creation
                            finishSphereCreation(sphere, context, downloadCallback);
                            
                        } else {
                            //check if there are tiles on the queue, pending download
                            if (tilesQueue.size() > 0) {
                                
                                // Each completion starts at most one queued tile, in FIFO order,
                                // which keeps the in-flight count steady.
                                Pair<ParseObject, Tile> firstTileQueued = tilesQueue.get(0);
                                tilesQueue.remove(0);
                                
                                //download the picture
                                downloadPicture(context, sphere, firstTileQueued.first, firstTileQueued.second, tilesRemote, tilesDownloading, 
                                        tilesQueue, remainingTiles, progressCallback, downloadCallback);
                                
                            }
                        }
                    }
                });
            }
            
        } else {
            
            Log.d("msg", "Picture is null");
            // A tile with no picture file counts as done. If it is the last tile, the sphere is
            // finished here on the caller's thread.
            remainingTiles.remove(tileRemote);
            if (remainingTiles.size() == 0)
                finishSphereCreation(sphere, context, downloadCallback);
            else {
                
                //check if there are elements on the queue
                if (tilesQueue.size() > 0) {
                    Log.d("msg", "Has pictures on queue");
                    Pair<ParseObject, Tile> firstTileQueued = tilesQueue.get(0);
                    tilesQueue.remove(0);
                    
                    //download this
                    downloadPicture(context, sphere, firstTileQueued.first, firstTileQueued.second, tilesRemote, tilesDownloading, 
                            tilesQueue, remainingTiles, progressCallback, downloadCallback);
                }
            }
        }
    }
    
    /**
     * Marks the sphere downloaded and saves it before the texture atlas is built. If atlas
     * building throws, the sphere is still stored as complete.
     */
    protected void finishSphereCreation(Sphere sphere, Activity context, DownloadCompleteCallback downloadCallback) {
        
        sphere.setInitialDownloadComplete(true);
        sphere.setInitialSyncDone(true);
        sphere.setBeingDownloaded(false);
        sphere.saveLocal();
        
        TextureMapBuilder tmBuilder = new TextureMapBuilder();
        ArrayList<Bitmap> atlasPages = tmBuilder.buildTextureMap(
                sphere,
                sphere.getTiles(), context, null, null);

        // The atlas is written synchronously, so the pages exist on disk before downloadFinished
        // is called.
        sphere.saveAtlasTextureOnLocalStorageSynchronous(atlasPages,  context); 
        
        removeSphereFromSyncingQueue(sphere);
        
        // Requests a collection after the atlas bitmaps are handed off, since building them can
        // use a lot of memory.
        System.gc();
        downloadCallback.downloadFinished(sphere);
        downloadingSphereThread = null;
    }
    
    /**
     * Matches by objectId when the queried sphere has one, otherwise by local id, so that every
     * instance of a sphere that has never been uploaded, each loaded from the DAO, matches.
     */
    public synchronized boolean isSyncOfSphereRunning(Sphere sphere) {
        
        boolean toRet = false;
        
        for (Sphere sphereSync : spheresSyncing) {
            
            if (sphere.getObjectId() != null) {
                if (sphere.getObjectId().equals(sphereSync.getObjectId())) {
                    toRet = true;
                    break;
                }
            } else {
                if (sphereSync.getSphereID() == sphere.getSphereID()) {
                    toRet = true;
                    break;
                }
            }
        }
        
        return toRet;
    }
    
    /**
     * The instance that a running sync of this sphere (matched by local id) works on. When none
     * runs, a sphere read before its first upload ended is read again with its tiles as the phone
     * stores it, since that upload may have ended after the read; any other is given back.
     */
    public synchronized Sphere getSyncingSphere(Sphere sphere) {
        
        for (Sphere sphereSync : spheresSyncing) {
            if (sphereSync.getSphereID() == sphere.getSphereID()) {
                return sphereSync;
            }
        }
        
        if (!sphere.isInitialSyncDone()) {
            Sphere stored = AppSingleton.getSingleton().getSphereDAO().getSphere(sphere.getSphereID());
            if (stored != null) {
                stored.loadLocalTiles();
                return stored;
            }
        }
        
        return sphere;
    }
    
    /**
     * Will synchronize the specified sphere to the cloud
     * 
     * @param newSphere <p>the spheer to be synchronized </p>
     * 
     * @param retries <p> the number of retries already done </p>
     * 
     * @param context <p> The context</p>
     */
    public void sendNewSphereToCloud(final Sphere newSphere, int retries, final Context context) {
        
        Log.d("msg", "sendSphereToCloud");
        
        if (newSphere.getObjectId() != null) {
            Log.d("msg", "ooops, new sphere already has object id...skipping");
            return;
        }
        
        if (newSphere.getOwner() == null) {
            Log.d("msg", "Owner is nill. Will not send sphere");   
            return;
        }
        
        //mark on the iintial-sync-complete pending queue that the sphere is incomplete
        addSphereToSyncIncompleteQueueOnSharedPrefs(newSphere, context);

        // 0. Set this sphere as having initial sync not yet completed, and all of its tiles
        newSphere.setInitialSyncDone(false);
        final ArrayList<Tile> tiles = newSphere.getTiles();
        for (Tile tile : tiles) {
            tile.setInitialSyncDone(false);
        }

        // 1. Check network and skip sync if needed
        if (!AppSingleton.getSingleton().isNetworkReachable(context)) {
            Log.d("msg", "without network...skipping sync");
            return;
        }
        
        //mark this sphere as syncing  
        addSphereToSyncingQueue(newSphere);
        
        // 2. create basic data for the remote object
        newSphere.fillBasicRemoteProperties();

        // 3. creates a dictionary for <lastViewed> remote dictionary. Key=User, value=lastViewed date
        try {
            // The dictionary is built but not stored on any object. A null current user would
            // throw NullPointerException here, which this catch block does not handle.
            JSONObject lastViewedDict = new JSONObject();
            ParseUser currUser = ParseUser.getCurrentUser();
            lastViewedDict.put(currUser.getObjectId(), new Date());
        } catch (JSONException e1) {
            Log.d("msg", "Exception while building lastViewedDict: " + e1);
        }

        // 4. create the tiles previous to running thread
        newSphere.createRemoteTilesWithBasicProperties();

        // 5. Setup correct ACl on this
        newSphere.setupACL();

        // 6. Create thread to save files to parse
        new Thread(new Runnable() {

            @Override
            public void run() {
                
                // 7. generate share code
                final String shareCode = generateShareCode();

                if (shareCode == null)
                    Log.d("msg", "ooops, problem generating share code");

                try {

                    // 8. save object
                    newSphere.getRemoteObject().save();
                    Log.d("msg", "Succesfully saved sphere. Its object id is " + newSphere.getRemoteObject().getObjectId());
                    
                    // 9. (after saving remote object) Create & save remote share token
                    if (shareCode != null) {

                        final ParseObject token = new ParseObject("Token");
                        ParseUser currUser = ParseUser.getCurrentUser();
                        token.put("user", currUser);
                        token.put("sphere", newSphere.getRemoteObject());
                        // The token is publicly readable so the share code can be looked up by
                        // other users. It is only a group token when privacyMode is not 1.
                        token.put("sharedPermission", 1);

                        if (newSphere.getPrivacyMode() != Sphere.SPHERE_PRIVACY_PRIVATE) {
                            token.put("isGroupToken", 1);
                        }

                        token.put("shareCode", shareCode);
                        token.getACL().setPublicReadAccess(true);

                        try {
                            token.save();
                            Log.d("msg", "Saved token with success " + token.getObjectId());
                            // A token save failure is only logged. The sphere then continues
                            // without a "token" field.
                            newSphere.getRemoteObject().put("token", token);
                        } catch (ParseException e1) {
                            Log.d("msg", "Exception while trying to save token: " + e1);
                        }
                    }

                    // 10. update own spheres on current user
                    ParseUser.getCurrentUser().increment("countOwnSpheres");
                    // The owned-sphere counter is incremented even if the rest of the upload fails
                    // later.
                    ParseUser.getCurrentUser().saveInBackground();

                    // 11. updateSphere accordingly with remote object ID
                    newSphere.setObjectId(newSphere.getRemoteObject().getObjectId());
                    newSphere.setUpdatedAt(new Date());

                    // 12. update song
                    if (newSphere.getLocalSongPath() != null) {
                        String extension = VideoUtils.getExtension(newSphere.getLocalSongPath());
                        // Remote song name pattern: for objectId abc and extension mp3 it is
                        // sphere_abc_main_song.mp3.
                        newSphere.setRemoteSongPath(String.format("sphere_%s_main_song.%s", newSphere.getObjectId(), extension));
                        newSphere.getRemoteObject().put("remoteSongPath", newSphere.getRemoteSongPath());
                    }

                    // 8.05 Update tiles
                    for (Tile tile : newSphere.tiles) {
                        tile.setObjectId(tile.getRemoteObject().getObjectId());
                        tile.setUpdatedAt(new Date());

                        if (tile.getAttachedFilename() != null) {
                            if (tile.getType() != TileType.TILE_TYPE_YOUTUBE_VIDEO) {
                                String filename = tile.getAttachedFilename();
                                // Prefixes the local attachment name with the tile's objectId, for
                                // example a.jpg becomes sphere_xyz_a.jpg. YouTube tiles keep their
                                // filename unchanged.
                                String newFilename = String.format("sphere_%s_%s", tile.getObjectId(), filename);
                                tile.setAttachedFilename(newFilename);

                                tile.getRemoteObject().put("attachedFilename", newFilename);
                            }
                        }
                    }

                    // 8.1. updated sphere locally
                    newSphere.saveLocal();

                    // 10. notify others that the object id of sphere has been obtained
                    Intent intent = new Intent(
                            SYNC_NOTIFICATION_GOT_SPHERE_ID);

                    // You can also include some extra data.
                    intent.putExtra("sphereLocalId", newSphere.getSphereID());
                    intent.putExtra("objectId", newSphere.getRemoteObject().getObjectId());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            
                    // 9. Lets upload the files associated with each tile and then spheres
                    final ArrayList<Tile> theTiles = new ArrayList<Tile>();
                    
                    for (final Tile tile : newSphere.getTiles()) {
                        theTiles.add(tile);
                    }
                    
                    // Uploads run synchronously on this worker thread. The final save below then
                    // stores the file references that uploadFiles puts on the remote objects.
                    newSphere.uploadFiles(theTiles, false, context);
                    Log.d("msg", "After uploading files");

                    // 10. do a final save
                    try {
                        newSphere.getRemoteObject().save();
                        Log.d("msg", "Successfully done final new sphere remote save");
                        
                        //remove this sphere from to-be-synchronized sphered queuw on shared prefs
                        removeSphereFromSyncIncompleteQueueOnSharedPrefs(newSphere, context);
                        
                        newSphere.setInitialSyncDone(true);
                        newSphere.saveLocal();
                        //remove this sphere from synchronizing spheres queue
                        removeSphereFromSyncingQueue(newSphere);
                        
                        // Song and video media go through MediaSyncManager only after the sphere
                        // is fully saved, so the remote objectId exists.
                        uploadMediaFiles(newSphere);
                        
                    } catch (ParseException e1) {
                        Log.d("msg", "Exception while trying to do final save on remote object: " + e1);
                    }

                } catch (ParseException e) {
                    Log.d("msg", "Exception saving sphere object: " + e);
                    
                    //remove this sphere from synchronizing spheres queue
                    removeSphereFromSyncingQueue(newSphere);
                }
            }
            
        }).start();
    }
    
    /**
     * Resumes a sphere that already has an objectId but did not finish its first sync. The flag
     * true passed to uploadFiles marks this as a resumed upload.
     */
    public void resumeSendNewSphereToCloud(final Sphere sphere, final Context context) {
        
        Log.d("msg", "resumeSendNewSphereToCloud: " + sphere.getObjectId());
        
        if (sphere.getOwner() == null) {
            Log.d("msg", "Owner is null. This can't happen. Early return");
            return;
        }
        
        if (sphere.getObjectId() == null) {
            Log.d("msg", "ObjectId is null. This can't happen. Early return");
            return;
        }
    
        //1. check network state
        if (!AppSingleton.getSingleton().isNetworkReachable(context)) {
            Log.d("msg", "without network...skipping sync");
            return;
        }
        
        //lets mark this sphere as synching
        addSphereToSyncingQueue(sphere);
        // Adding the sphere to prefs again here does nothing if it is already in the incomplete
        // set.
        addSphereToSyncIncompleteQueueOnSharedPrefs(sphere, context);
        
        //we get the tiles list
        final  ArrayList<Tile> tiles = new ArrayList<Tile>();
        for (final Tile tile : sphere.getTiles()) {
            
                tiles.add(tile);                
            }
        
        //6. Create thread to save files to parse
        new Thread(new Runnable() {

            @Override
            public void run() {
                
                //1. lets upload files associated wit tiles and the sphere song
                Log.d("msg", "Will upload files");
                sphere.uploadFiles(tiles, true, context);
                Log.d("msg", "Upload files done");
                
                //2. save the sphere remote object
                try {
                    sphere.getRemoteObject().save();
                } catch (ParseException e) {
                    Log.d("msg", "Exception while saving sphere remote object");
                    // The prefs entry is kept, so the next pending check resumes it again.
                    removeSphereFromSyncingQueue(sphere);
                    return;
                }
                    
                //3. Update shared prefs
                //remove this sphere from to-be-synchronized sphered queuw on shared prefs
                removeSphereFromSyncIncompleteQueueOnSharedPrefs(sphere, context);
                
                sphere.setInitialSyncDone(true);
                sphere.saveLocal();
                //remove this sphere from synchronizing spheres queue
                removeSphereFromSyncingQueue(sphere);
            }
        }).start();
            
        
    }
    
    /**
     * Synchronous method. Will attempt to retrieve all the tiles the specified sphere remote object has, that 
     * are newer tiles (meaning with object ID different than all object's ID on local tiles of this sphere. 
     * Make sure this method is ALWAYS called from background thread
     * 
     * @param sphere The sphere on which to find newer tiles 
     * @param context The UI context
     * @return the new tiles, or null if there are none or an error occurred
     */
    public ArrayList<Tile> getNewTilesOfSphere(final Sphere sphere, final Context context) {
        
        Log.d("msg", "getNewTilesOfSphere");
        
        if (!AppSingleton.getSingleton().isNetworkReachable(context)) {
            Log.d("msg", "without network...skipping sync");
            return null;
        } 
        
        //lets mark this sphere as synching
        addSphereToSyncingQueue(sphere);

        // 1. get all local tiles
        final ArrayList<Tile> allTiles = sphere.getTiles();

        //2. get its remote object of the sphere
        List<Object> tilesOnRemote = sphere.getRemoteObject().getList("tiles");

        //3. loop over remote tiles and checking which ones dont exist locally
        int tilesLimit = getDownloadTilesLimit();
        
        // Holds at most tilesLimit remote tiles, in the order they appear on the remote "tiles"
        // list, before sorting.
        final ArrayList<ParseObject> newTilesRemote = new ArrayList<ParseObject>();
                    
        for (Object object : tilesOnRemote) {
            
            ParseObject tileRemote = (ParseObject)object;
            
                boolean foundSameIdOnLocal = false;
                for (Tile currTile : allTiles) {
                    // A local tile with an empty objectId never matches, so local tiles that were
                    // never uploaded do not hide remote ones.
                    if (!StringUtils.isEmpty(currTile.getObjectId()) && !StringUtils.isEmpty(tileRemote.getObjectId())) {
                        if (StringUtils.equals(currTile.getObjectId(), tileRemote.getObjectId())) {
                            foundSameIdOnLocal = true;
                            break;
                        }
                    }
                }

                if (!foundSameIdOnLocal) {
                    
                    //we must check that this user has not locally deleted this object. If he has delteed it we must not add this object. 
                    boolean userLocallyDeleted = false;
                    // tilesDeletedPerReceipients maps a user objectId to the list of tile ids that
                    // user removed from their own view. Those tiles are not pulled down again.
                    if (sphere.getRemoteObject().has("tilesDeletedPerReceipients")) {

                        Map tilesDeletedMap = sphere.getRemoteObject().getMap("tilesDeletedPerReceipients");
                        if (tilesDeletedMap.containsKey(ParseUser.getCurrentUser().getObjectId())) {

                            List<String> tilesMeDeleted = (List<String>) tilesDeletedMap.get(ParseUser.getCurrentUser().getObjectId());
                            for (String tileId : tilesMeDeleted) {

                                if (tileId.equals(tileRemote.getObjectId())) {
                                    Log.d("msg", "User has locally deleted this tile[2]");
                                    userLocallyDeleted = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!userLocallyDeleted) {

                        newTilesRemote.add(tileRemote);

                        if (newTilesRemote.size() >= tilesLimit) {
                            break;
                        }
                    } 
                    
                }
            }
        

        //4. There are no new tiles, we're done
        if (newTilesRemote.size() == 0) {
            Log.d("msg", "Strange, no new tiles");
            
            //remove this sphere from synching spheres queue
            removeSphereFromSyncingQueue(sphere);
            return null;
        }

        //5. Download only the new tiles found
        try
        {
            // The entries in the remote "tiles" list may be pointers only, so they are fetched
            // first to get "index" and "picture".
            ParseObject.fetchAll(newTilesRemote); 

            //1. sort the new tiles remote objects
            Collections.sort(newTilesRemote, new Comparator<ParseObject>() {
                @Override
                public int compare(ParseObject tile1, ParseObject tile2) {

                    int index1 = tile1.getInt("index");
                    int index2 = tile2.getInt("index");
                    int toRet = -1;
                    if (index1 < index2)
                        toRet = -1;
                    else
                        toRet = 1;

                    return toRet;
                }
            });

            //6. setup vars
            final ArrayList<Tile> newTiles = new ArrayList<Tile>();
            // New tiles get local indices after the existing ones. For example, with 10 local
            // tiles the first new tile gets index 10.
            int index = sphere.getTiles().size();

            //M. Create them locally
            for (ParseObject tileRemote : newTilesRemote) {

                if (tileRemote == null) {
                    continue;
                }

                ParseFile pictureFile = tileRemote.getParseFile("picture");
                if (pictureFile != null) {
                    
                    byte[] data = pictureFile.getData(); 
                    if (data == null) {
                        Log.d("msg", String.format("Tile downloaded index %d with error", tileRemote.get("index")));
                        // A tile whose picture data comes back null is skipped and does not use up
                        // an index.
                        continue;
                    }
                    
                    Log.d("msg", String.format("Tile downloaded index %d", tileRemote.get("index")));
                    Tile newTile = sphere.createTileFromRemote(tileRemote, false, index, false);

                    newTiles.add(newTile);

                    newTile.savePictureOnLocalStorage(data, context);
                    
                    index++;
                    
                }
            }

            Log.d("msg", String.format("Downloaded %s of %s", sphere.getNumOfTiles(), tilesOnRemote.size()));

            Log.d("msg", "Size before: " + sphere.getTiles().size());
            // New tiles are added to the in-memory sphere here, and numImages is updated to match.
            // Nothing here saves the sphere locally.
            sphere.getTiles().addAll(newTiles);
            Log.d("msg", "Size after: " + sphere.getTiles().size());

            //update the number of images
            sphere.setNumImages(sphere.getNumOfTiles());

            //remove this sphere from synching spheres queue
            removeSphereFromSyncingQueue(sphere);
            return newTiles;
        } catch (ParseException e) {
            Log.d("msg", "Exception when fetching new tiles: " + e);
            //remove this sphere from synching spheres queue
            removeSphereFromSyncingQueue(sphere);
            
            return null;
        }
    }
    
    /** 
     * Notifies a sphere updated. Will scan its content for changes and synchronize up remote tiles that were added
     * 
     * @param sphere
     */
    public void sendUpdatedSphereToCloud(final Sphere sphere, final Context context) {
        
        
        if (sphere.getObjectId() == null) {
            Log.d("msg", "ooops,  sphere  has no object id...skipping");
            return;
        }
        
        Log.d("msg", "Sends updated sphere to cloud: " + sphere.getObjectId());
        
        if (sphere.getOwner() == null) {
            Log.d("msg", "Owner is nill. Will not send sphere");
            return;
        }
        
        //check if local sphere has tiles that have not yet been synced to the cloud
        final ArrayList<Tile> newTiles = sphere.getUnsynchedTiles();
        
        //There are no new tiles to send to the cloud, we're done. But remove from pending spheres queue on shared prefs
        if (newTiles.size() == 0) {
            // With nothing left to send, any earlier incomplete mark is cleared. This is how a
            // resumed sphere with all tiles synced leaves the queue.
            removeSphereFromSyncIncompleteQueueOnSharedPrefs(sphere, context);
            return;
        }
        
        //there are still tiles to send, but we can be interrupted while running. So let's mark this sphere has pending tiles to be sent
        addSphereToSyncIncompleteQueueOnSharedPrefs(sphere, context);
        
        //lets check the state of internet connection. If at this time it is  not possible to upload, we can resume the process when network state changses
        if (!AppSingleton.getSingleton().isNetworkReachable(context)) {
            Log.d("msg", "without network...skipping sync");
            return;
        }
        
        //lets imediately add this sphere to queue of synching spheres
        addSphereToSyncingQueue(sphere);
        
        //update the numImages variable
        sphere.getRemoteObject().put("numimages", sphere.getNumImages());
        
        //update remote object tiles list with the new tiles found
        final ArrayList<ParseObject> newTilesRemoteObjs = new ArrayList<ParseObject>();
        Log.d("msg", "New tiles: " + newTiles.size());
        for (final Tile newTile : newTiles) {
            
            newTile.fillBasicRemoteProperties();
            newTile.setInitialSyncDone(false);
            newTilesRemoteObjs.add(newTile.getRemoteObject());
        }
        
        //Now lets spawn a thread to send all textures picture and media too (in background)
        new Thread(new Runnable() {

            @Override
            public void run() {
                
                //a. for each tile send textures
                Log.d("msg", "will upload files");
                
                for (final Tile tile : newTiles) {
                    
                    // A tile whose local picture cannot be read is still saved below, just without
                    // a "picture" file.
                    byte[] tileData = tile.loadPictureFromLocalStorageAsByteData(context);
                    
                    if (tileData != null) {
                        ParseFile tileFile = new ParseFile("picture.jpg", tileData);
                        tile.getRemoteObject().put("picture", tileFile);
                        
                        //send the file data to cloud
                        try {
                            tileFile.save();
                            
                            //now save this object
                            tile.getRemoteObject().put("picture", tileFile);
                            Log.d("msg", "Succesfully sent file of tile of index " + tile.getIndex());
                            
                        } catch (ParseException e) {
                            Log.d("msg", "Exception while trying to save tile file: " + e);
                        }
                    } else {
                        Log.d("msg", "OOOOOPS, tileData is null");
                    }
                }
                Log.d("msg", "Done with send all pictures textures");
                try {
                    
                    //1. save all tiles remote objects
                    ParseObject.saveAll(newTilesRemoteObjs);
                    Log.d("msg", "After saved all remote objects");
                    
                    //2. Update tiles local
                    for (Tile tile : newTiles) {
                        tile.setObjectId(tile.getRemoteObject().getObjectId());
                        // The video's name on S3 gets the tile's objectId, as for the tiles of a
                        // new album, so that tiles of the same index in other albums keep theirs.
                        if (tile.getAttachedFilename() != null && tile.getType() != TileType.TILE_TYPE_YOUTUBE_VIDEO) {
                            String newFilename = String.format("sphere_%s_%s", tile.getObjectId(), tile.getAttachedFilename());
                            tile.setAttachedFilename(newFilename);
                            tile.getRemoteObject().put("attachedFilename", newFilename);
                        }
                        tile.setInitialSyncDone(true);
                        tile.setUpdatedAt(new Date());
                        tile.saveLocal();
                    }
                    
                    // On event spheres, new tiles go to tilesPendingApproval instead of tiles.
                    // addAllUnique avoids adding the same tile twice on a retry.
                    if (sphere.isEventSphere()) {
                        sphere.getRemoteObject().addAllUnique("tilesPendingApproval", newTilesRemoteObjs);
                    } else {
                        sphere.getRemoteObject().addAllUnique("tiles", newTilesRemoteObjs);
                    }

                    sphere.getRemoteObject().save();
                    Log.d("msg", "After saving sphere. We're done");
                    
                    //now remove this sphere from being pending to send to cloud (since all new tiles have already been sent successfully)
                    removeSphereFromSyncIncompleteQueueOnSharedPrefs(sphere, context);
                    
                    //remove this sphere from synching spheres queue
                    removeSphereFromSyncingQueue(sphere);
                    
                    //lets send notification & activity
                    WhirliiNotifications.Type type = WhirliiNotifications.Type.ADD_TILES;
                    WhirliiNotifications.postNotificationToEverybody(sphere, type,  null, null);
                    
                    //send activity
                    WhirliiActivity activity = new WhirliiActivity(sphere, null, type);
                    activity.post();
                    
                    //6. Send video files to cloud
                    for (final Tile tile : newTiles) {
                        
                        if (tile.isVideoTile()) {
                            // Video media uploads go through MediaSyncManager after the tile
                            // objects have ids, using the tile index to identify the upload.
                            MediaSyncManager.getSingleton().sendFileToCloudServer(tile.getLocalMediaURL(), false, tile.getIndex(), sphere);
                        }
                    }
                    
                    
                } catch (ParseException e) {
                    // On failure the prefs entry is kept, so the next pending check calls
                    // sendUpdatedSphereToCloud again.
                    Log.d("msg", "Exception while trying to save new tile remote objects: " + e);
                    
                    //remove this sphere from synching spheres queue
                    removeSphereFromSyncingQueue(sphere); 
                }
            }
        }).start();
    }
    
    /**
     * Blocking cloud call. A null result or "0" is retried by recursion with no retry limit. A
     * ParseException ends the attempt, and the method returns null.
     */
    public String generateShareCode() {
        
        String genShareCode = null;
        HashMap<String, Object> params = new HashMap<String, Object>();
        
        try {
            genShareCode = ParseCloud.callFunction("genShareCode", params);
            Log.d("msg", "The share code is " + genShareCode);

            if (genShareCode == null || genShareCode.equals("0")) {
                Log.d("msg", "Invalid code, trying again");
                genShareCode = generateShareCode();
            }
            
        } catch (ParseException e) {
            Log.d("msg", "Exception while trying to genShareCode");
        } 
        
        return genShareCode;
    }
    
    /**
     * The song is sent with flag true and index −1, and video tiles are sent with false and their
     * tile index, so the two kinds are told apart.
     */
    protected void uploadMediaFiles(final Sphere sphere) {
        
        MediaSyncManager mediaSyncMgr = MediaSyncManager.getSingleton();
        if (sphere.getLocalSongPath() != null) {
            mediaSyncMgr.sendFileToCloudServer(sphere.getLocalSongPath(), true, -1, sphere);
        } 
        
        //send videos
        if (sphere.getNumOfVideoTiles() > 0) {
            
            Log.d("msg", "We've "  + sphere.getNumOfVideoTiles()  + " videos. Lets send them to cloud");
            
            for (final Tile tile : sphere.getTiles()) {
                if (tile.isVideoTile()) {
                    
                    mediaSyncMgr.sendFileToCloudServer(
                            tile.getLocalMediaURL(), false, tile.getIndex(), sphere);
                }
            }
        }
    }
    
    /**
     * Method called when we deleted locally a tile. Will take care to update current sphere remote object to reflect this deletion. 
     * Will delete the tile if we are the owner. Will add to dictionary of tiles deleted per receipients if we are not the owner. 
     * @param sphere The sphere on which this tile was deleted
     * @param tile The tile which is being deleted
     */
    public void syncTileDelete(final Sphere sphere, final Tile tile) {
        
        Log.d("msg", "syncTileDelete");
        
        //check if current user is the owner of this sphere
        if (sphere.isCurrUserTheOwner()) {
            
            Log.d("msg", "User is owner");
            
            //ok, so we're the owner
            List<ParseObject> deleteList = new ArrayList<ParseObject>();
            deleteList.add(tile.getRemoteObject());
            sphere.getRemoteObject().removeAll("tiles", deleteList);
            
            Log.d("msg", "Tile object id is " + tile.getObjectId());
            
            //update object on tilesDeleted array
            List<Object> tilesDeleted = null;
            if (sphere.getRemoteObject().containsKey("tilesDeleted")) {
                // The list is copied before changing it, so the list returned by the remote object
                // is not modified in place before put.
                tilesDeleted = new ArrayList<Object>(sphere.getRemoteObject().getList("tilesDeleted"));
            } else {
                tilesDeleted = new ArrayList<Object>();
            }
            
            tilesDeleted.add(tile.getObjectId());
            sphere.getRemoteObject().put("tilesDeleted", tilesDeleted);
            
            Log.d("msg", "tilesDeleted size: " + sphere.getRemoteObject().getList("tilesDeleted").size());
            
            sphere.getRemoteObject().saveInBackground(new SaveCallback() {
                
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.d("msg", "Successfully saved sphere after tile deletion");
                    } else {
                        Log.d("msg", "Exception while saving sphere after tile deletion: " + e);
                    }
                }
            });
            
        } else { //if is not the owner must only update the tilesDeleted dictionary
            
            Log.d("msg", "User is not the owner");
            
            Map<String, Object> tilesDeletedDict = null;
            if (sphere.getRemoteObject().has("tilesDeletedPerReceipients")) {
                // The map and the per-user list are copied for the same reason before being
                // written back with put.
                tilesDeletedDict = new HashMap<String, Object>(sphere.getRemoteObject().getMap("tilesDeletedPerReceipients"));
            } else {
                tilesDeletedDict = new HashMap<String, Object>();
            }
            
            List<String> myDeletedTiles = null;
            if (tilesDeletedDict.containsKey(ParseUser.getCurrentUser().getObjectId())) {
                myDeletedTiles = new ArrayList<String>((List<String>)tilesDeletedDict.get(ParseUser.getCurrentUser().getObjectId()));
            } else {
                myDeletedTiles = new ArrayList<String>();
            }
            
            Log.d("msg", "myDeletedTiles size before: " + myDeletedTiles.size());
            
            myDeletedTiles.add(tile.getObjectId());
            Log.d("msg", "myDeletedTiles size after: " + myDeletedTiles.size());
            
            tilesDeletedDict.put(ParseUser.getCurrentUser().getObjectId(), myDeletedTiles);
            sphere.getRemoteObject().put("tilesDeletedPerReceipients", tilesDeletedDict);
            
            sphere.getRemoteObject().saveInBackground(new SaveCallback() {
                
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.d("msg", "Done saving the sphere after tile deletion[2]");
                    } else {
                        Log.d("msg", "Exception saving the sphere after tile deletion[2]: " + e);
                    }
                }
            });
        }
    }
    
    /**
     * There is no duplicate check, so a sphere added twice needs two removals. Callers are
     * expected to check isSyncOfSphereRunning first.
     */
    public synchronized void addSphereToSyncingQueue(Sphere sphere) {
        spheresSyncing.add(sphere);
    }
    
    public synchronized void removeSphereFromSyncingQueue(Sphere sphere) {
        spheresSyncing.remove(sphere);
        Log.d("msg", "removeSphereToSyncingQueue after: " + spheresSyncing.size());
    }
    
    /**
     *  Addws the sphere to the queue of spheres that appear to have pending tiles to be uploaded
     *  @param sphere the sphere to be added to the queue of non synched spheres
     *  @param context the app context
     */
    private void addSphereToSyncIncompleteQueueOnSharedPrefs(Sphere sphere, Context context) {
        
        Log.d("msg", "addSphereToSyncIncompleteQueueOnSharedPrefs");
        
        // The key is the local sphere id as a decimal string. checkForPendingSpheres parses it
        // back with Long.valueOf.
        final String sphereLocalIdAsString = "" + sphere.getSphereID();
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> sphereIncompleteSet = sharedPrefs.getStringSet("syncIncompleteSpheres", new HashSet<String>());
        
        if (!sphereIncompleteSet.contains(sphereLocalIdAsString)) {
            
            // The set returned by getStringSet must not be changed, so a copy is edited and
            // written back.
            Set<String> modifiedSet = new HashSet<String>(sphereIncompleteSet);
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            
            modifiedSet.add(sphereLocalIdAsString);
            sharedPrefsEditor.putStringSet("syncIncompleteSpheres", modifiedSet);
            // commit writes synchronously, so the mark is on disk before the upload starts and
            // survives a process kill.
            sharedPrefsEditor.commit();
        } 
    }
    
    /**
     * Removes the sphere  from the queue of spheres tht appear to have pending local tiles that have not yet been uploaded
     * @param sphere
     * @param context
     */
    private void removeSphereFromSyncIncompleteQueueOnSharedPrefs(Sphere sphere, Context context) {
        
        final String sphereLocalIdAsString = "" + sphere.getSphereID();
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> sphereIncompleteSet = sharedPrefs.getStringSet("syncIncompleteSpheres", new HashSet<String>());
        
        if (sphereIncompleteSet.contains(sphereLocalIdAsString)) {
            Set<String> modifiedSet = new HashSet<String>(sphereIncompleteSet);
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            
            modifiedSet.remove(sphereLocalIdAsString);
            sharedPrefsEditor.putStringSet("syncIncompleteSpheres", modifiedSet);
            sharedPrefsEditor.commit();
        }
    }
    
    protected Date lastTimeCheckedPendingWhirliis;
    /**
     * Checks for spheres pending to be sent to cloud due to previous no network connection
     * @param appContext The context
     */
    public void checkForPendingSpheres(final Context appContext) {
        
        Log.d("msg", "checkForPendingSpheres");
        
        if (! AppSingleton.getSingleton().isNetworkReachable(appContext)) {
            Log.d("msg", "Dont have network");
            return;
        }
        
        
        // Throttles the scan to once per hour (3,600,000 ms) within the life of this instance. The
        // first call after startup always scans.
        Date now = new Date();
        boolean shouldCheck = false;
        
        if (lastTimeCheckedPendingWhirliis != null) {
            long timeInMilis = now.getTime() - lastTimeCheckedPendingWhirliis.getTime();
            if (timeInMilis > 1 * 60 * 60 * 1000) {  //check pending spheres every 1 hour
                shouldCheck = true;
            }
        } else {
            shouldCheck = true;
        }
        
        if (shouldCheck) {
            
            // The timestamp is updated before the scan, so a scan that fails still waits an hour
            // before the next one.
            lastTimeCheckedPendingWhirliis = now;
            
            //load all incomplete spheres ids from shared prefs
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            Set<String> sphereIncompleteSet = sharedPrefs.getStringSet("syncIncompleteSpheres", new HashSet<String>());
            
            if (sphereIncompleteSet.size() > 0) {
                
                //resume sending this spheres
                for (String sphereLocaIdAsString : sphereIncompleteSet) {
                    
                    Long sphereLocalId =  Long.valueOf(sphereLocaIdAsString);
                    final Sphere sphere = AppSingleton.getSingleton().getSphereDAO().getSphere(sphereLocalId.longValue());
                    
                    // Spheres already syncing in this process are skipped, so an upload in
                    // progress is not started a second time.
                    if (sphere == null || isSyncOfSphereRunning(sphere)) {
                        Log.d("msg", "This sphere does not exists anymore, is already sincing or we had a problem");
                        continue;
                    }
                    
                    sphere.loadLocalTiles();
                    
                    //depending on whatever causes this sphere to be incomplete we do different thing
                    if (sphere.getObjectId() == null) { //sphere was not sent yet
                        sendNewSphereToCloud(sphere, 0, appContext);
                    } else if (sphere.isInitialSyncDone()) {
                        sendUpdatedSphereToCloud(sphere, appContext);
                    } else { //sphere was on the process of beeing sent
                        
                        if (sphere.getOwner() == null) {
                            
                            //at the time of creating the sphere there was no owner, so use the current user
                            String owner = ParseUser.getCurrentUser().getObjectId();
                            sphere.setOwner(owner);
                            
                            for (Tile tile : sphere.getTiles()) {
                                tile.setOwnerID(owner);
                                tile.saveLocal();
                            }
                            sphere.saveLocal();
                        }
                        
                        resumeSendNewSphereToCloud(sphere, appContext);
                    }
                }
            }
        }
    }
    
    //------------------------------------ Download Interface Callbacks ------------------
    public interface DownloadCompleteCallback {
        public void downloadFinished(Sphere sphere);
    }
    
    public interface DownloadProgressCallback {
        public void progressUpdate(float progress);
    }
    //------------------------------------------------------------------------------------
}
