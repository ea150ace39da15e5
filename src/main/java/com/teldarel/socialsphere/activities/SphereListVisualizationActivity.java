/*
 * Base screen for lists of spheres. It keeps a list of SphereParseObjectUnion entries and shows
 * them in a ListView through SphereListAdapter. A tap opens the chosen sphere in
 * SphereViewOpenglES20Activity when a usable local copy exists. When the local copy is missing or
 * corrupted, the screen first fetches the remote object, downloads it through SyncManager with a
 * progress panel, and then opens it again. Subclasses must set the list view and progress bar
 * through the setters before populating or toggling them; populateListView and the progress-bar
 * methods throw WhirliiException while those are null. isOpeningSphere ties the click listener to
 * the open and download path, and actionInQueue carries a menu action across the tutorial screen.
 */
package com.teldarel.socialsphere.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.teldarel.socialsphere.ActionWithTutorial;
import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.LoadingPanel;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.SphereParseObjectUnion;
import com.teldarel.socialsphere.SyncManager;
import com.teldarel.socialsphere.TutorialManager;
import com.teldarel.socialsphere.WhirliiException;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public abstract class SphereListVisualizationActivity extends BaseActivity
{
    /**
     * Null until showSphereList, resetListView or setSphereList runs, and set back to null in
     * onPause; populateListView skips binding while it is null.
     */
    protected List<SphereParseObjectUnion> sphereList;
    /**
     * Set at the start of openSphereVisualization and cleared when the viewer starts, when the
     * fetch fails or is skipped, or in the download callback; while it is true, list taps are
     * ignored.
     */
    protected boolean isOpeningSphere;
    /**
     * Action held while its tutorial is showing, then run in onActivityResult; it is only set when
     * the tutorial is actually shown.
     */
    protected ActionWithTutorial actionInQueue;
    private ListView sphereListView;
    private LoadingPanel downloadingPanel;
    private ProgressBar sphereListProgressBar;

    public List<SphereParseObjectUnion> getSphereList()
    {
        return  sphereList;
    }

    public void setSphereList(List<SphereParseObjectUnion> theSphereList)
    {
        sphereList = theSphereList;
    }

    public LoadingPanel getDownloadingPanel()
    {
        return  downloadingPanel;
    }

    public void setDownloadingPanel(LoadingPanel thePanel)
    {
        this.downloadingPanel = thePanel;
    }

    public ListView getSphereListView()
    {
        return  sphereListView;
    }

    public void setSphereListView(ListView theListView)
    {
        sphereListView = theListView;
    }

    public ProgressBar getSphereListProgressBar()
    {
        return  sphereListProgressBar;
    }

    public void setSphereListProgressBar(ProgressBar theProgressBar)
    {
        sphereListProgressBar = theProgressBar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created here so showDownloadingPanel, hideDownloadingPanel and the download progress
        // callback have a panel; setDownloadingPanel can replace it.
        downloadingPanel = new LoadingPanel(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_album, menu);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Pausing drops the list and detaches the adapter, so the rows stay empty on return until
        // a subclass calls showSphereList or resetListView again.
        if (sphereList != null)
        {
            sphereList.clear();
            sphereList = null;
        }
        // With the list already null, this call only removes the adapter from the view.
        clearListView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        if (item.getItemId() == R.id.action_newalbum)
        {
            ActionWithTutorial action = ActionWithTutorial.NEW_ALBUM;
            // When the tutorial must come first, the action is remembered and opened from
            // onActivityResult once the tutorial screen returns; otherwise the camera screen opens
            // at once.
            if (TutorialManager.mustShowTutorial(action, this))
            {
                actionInQueue = action;
                TutorialManager.showTutorial(action, this);
            }
            else
            {
                openSphereEditActivity();
            }
            handled = true;
        }
        else if (item.getItemId() == android.R.id.home)
        {
            Log.d("msg", "Yes");
            // The Up button is turned into a full back-key press, down then up, so it behaves
            // exactly like the back key.
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            handled = true;
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // returning from the tutorial: run the action that was waiting for it
        if (requestCode == TutorialManager.REQ_SHOW_TUTORIAL)
        {
            // The queued action runs whatever resultCode the tutorial returned; NEW_ALBUM is the
            // only action handled.
            if (actionInQueue != null)
            {
                switch (actionInQueue)
                {
                    case NEW_ALBUM:
                        openSphereEditActivity();
                        break;
                }
            }
        }
    }

    private void openSphereEditActivity()
    {
        // isNewSphere true starts the camera screen in the mode for creating a new sphere.
        Intent intent = new Intent(this, UnifiedCameraActivity.class);

        intent.putExtra("isNewSphere",  true);
        startActivity(intent);
    }

    /**
     * Binds the current sphereList to the view with a fresh adapter. A null list leaves whatever
     * adapter was attached before.
     */
    protected void populateListView()
    {
        if (sphereListView == null)
            throw new WhirliiException("SphereListView is null");

        if (sphereList != null)
        {
            SphereListAdapter adapter = new SphereListAdapter(this, R.layout.spherelistview_item_row, sphereList);
            sphereListView.setAdapter(adapter);
            sphereListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    // Taps that arrive while another sphere is still being opened or downloaded
                    // are dropped.
                    if (!isOpeningSphere)
                    {
                        SphereParseObjectUnion sphereObject = adapter.getItem(position);
                        openSphereVisualization(sphereObject);
                    }
                }
            });
        }
    }

    public void clearListView()
    {
        clearListView(false);
    }

    /**
     * Passing true also empties the list object in place; either way the adapter is detached, so
     * the view shows no rows.
     */
    public void clearListView(boolean clearList)
    {
        if (clearList && sphereList != null)
            sphereList.clear();

        if (sphereListView != null)
            sphereListView.setAdapter(null);
    }

    /**
     * Resolves a local Sphere from the union itself or, failing that, by asking SyncManager for
     * the sphere matching the remote object. A healthy local sphere opens directly. A corrupted
     * one is deleted and downloaded again, and a missing one is downloaded from the union's remote
     * object. After a successful download this method runs again with the new local sphere.
     */
    public void openSphereVisualization(SphereParseObjectUnion sphereUnion)
    {
        System.out.println("openSphereVisualization");

        boolean mustDownload = false;
        ParseObject sphereRemote = null;
        isOpeningSphere = true;
        Sphere sphere = null;

        if (sphereUnion.getSphere() != null)
        {
            sphere = sphereUnion.getSphere();
        }
        else
        {
            sphere = SyncManager.getSingleton().findSphereForRemoteObject(sphereUnion.getSphereParseObject());
        }

        if (sphere != null)
        {
            sphere.loadLocalTiles();
            Log.d("msg", "Sphere is corrupted " + sphere.isCorrupted() + " " + sphere.getSphereID() + " " + sphere.getObjectId());

            // The corrupted local copy and its dependencies are deleted first. An empty
            // ParseObject with only the same objectId is then built, so the fetch below can reload
            // it from the server.
            if (sphere.isCorrupted())
            {
                AppSingleton.getSingleton().getSphereDAO().deleteWithDependencies(sphere);
                sphereRemote = new ParseObject("SphereEntity_test");
                sphereRemote.setObjectId(sphere.getObjectId());
                mustDownload = true;
            }
            else
            {
                Log.d("msg", "Sphere object id is " + sphere.getObjectId());

                // The sphere reaches the viewer through AppSingleton, not through the intent;
                // CLEAR_TOP reuses an existing viewer instance if one is already in the task.
                final Intent intent = new Intent(this, SphereViewOpenglES20Activity.class);
                intent.putExtra("isNewSphere", false);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                AppSingleton.getSingleton().setSphereDataObject(sphere);
                startActivity(intent);
                isOpeningSphere = false;
            }
        }
        else
        {
            // No local copy exists, so the download uses the union's own remote object.
            mustDownload = true;
            sphereRemote = sphereUnion.getSphereParseObject();
        }

        if (mustDownload)
        {
            Log.d("msg", "Need to download sphere");

            // Stops a second download of a sphere that is already downloading; the tap simply ends
            // the opening.
            if (AppSingleton.getSingleton().isDownloadingSphere(sphereRemote))
            {
                Log.d("msg", "Is already downloading");
                isOpeningSphere = false;
            }
            else
            {
                final ParseObject finalSphereRemote = sphereRemote;
                final SphereListVisualizationActivity activity = this;

                sphereRemote.fetchInBackground(new GetCallback<com.parse.ParseObject>()
                {
                    public void done(ParseObject object, ParseException e)
                    {
                        // The callback can arrive after the activity has gone. UI work is skipped
                        // then, and every path but a started download ends the opening here.
                        if (activity.isActive())
                        {
                            if (e != null)
                            {
                                // there was an error
                                Log.d("msg", "Error in openSphere::fetchInBackground");
                                isOpeningSphere = false;
                            }
                            else
                            {
                                if (object == null)
                                {
                                    // Sphere does not exist
                                    Log.d("msg", "No result in openSphere::fetchInBackground");
                                    isOpeningSphere = false;
                                }
                                else
                                {
                                    // The sphere is marked as downloading before the download
                                    // starts, which blocks repeat taps at the check above until
                                    // downloadFinished removes the mark.
                                    AppSingleton.getSingleton().addDownloadingSphere(finalSphereRemote);
                                    showDownloadingPanel(finalSphereRemote);

                                    SyncManager.getSingleton().downloadSphere(finalSphereRemote, activity, new SyncManager.DownloadCompleteCallback() {
                                        @Override
                                        public void downloadFinished(Sphere sphere) {
                                            Log.d("msg", "downloadFinished (callback)");

                                            // The mark is removed even when the activity is gone,
                                            // so the sphere can be requested again later.
                                            AppSingleton.getSingleton().removeDownloadingSphere(finalSphereRemote);
                                            // A downloaded sphere is opened again below, which
                                            // sets and clears the flag itself.
                                            isOpeningSphere = false;

                                            if (activity.isActive())
                                            {
                                                hideDownloadingPanel();
                                                // A non-null sphere is opened through the same
                                                // method, now through the local branch. If it still
                                                // reports corrupted, it is deleted and downloaded
                                                // again.
                                                if (sphere != null) {
                                                    Log.d("msg", "Successfully");
                                                    openSphereVisualization(new SphereParseObjectUnion(sphere));
                                                } else {
                                                    Log.d("msg", "with error");
                                                }
                                            }
                                        }
                                    }, new SyncManager.DownloadProgressCallback() {
                                        @Override
                                        public void progressUpdate(float perc) {
                                            Log.d("msg", "downloadProgress " + perc);

                                            if (activity.isActive())
                                            {
                                                // The progress value is passed to the panel
                                                // unchanged.
                                                activity.getDownloadingPanel().updateProgress(perc);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            isOpeningSphere = false;
                        }
                    }
                });
            }
        }
    }

    /**
     * Delivers a thumbnail for the list row at index through the callback. A remote object is
     * tried first, using its "preview" file fetched in the background. Otherwise the local
     * sphere's preview bytes are read on the calling thread. The callback is not called when there
     * is no preview file, when the fetch fails, when the activity is no longer active, or when the
     * local data is null.
     */
    public void loadThumb(int index, final SphereListActivity.LoadThumbCallback callback)
    {
        if (index < sphereList.size())
        {
            SphereParseObjectUnion object = sphereList.get(index);

            if (object.getSphereParseObject() != null)
            {
                ParseObject obj = object.getSphereParseObject();
                ParseFile pictureFile = obj.getParseFile("preview");

                if (pictureFile != null)
                {
                    final SphereListVisualizationActivity activity = this;
                    pictureFile.getDataInBackground(new GetDataCallback()
                    {
                        public void done(byte[] data, ParseException e)
                        {
                            if (activity.isActive())
                            {
                                if (e == null)
                                {
                                    Bitmap bmp = null;

                                    if (data != null)
                                    {
                                        // decodeByteArray returns null for bytes it cannot decode,
                                        // so the callback can receive null here.
                                        bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    }

                                    // The callback also gets null when the fetch returned no data.
                                    callback.done(bmp);
                                }
                                else
                                {
                                    Log.d("msg", "With exception: " + e);
                                }
                            }
                        }
                    });
                }
            }
            else if (object.getSphere() != null)
            {
                Sphere sphere = object.getSphere();
                byte[] data = sphere.loadPreviewFromLocalStorageAsByteData(this);

                if (data != null)
                {
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    callback.done(bmp);
                }
            }
        }
        else
            Log.d("msg", "thumb index out of bounds");
    }

    protected void showDownloadingPanel(ParseObject sphereRemote)
    {
        // The panel text uses the remote object's "name" field; String.format prints "null" when
        // that field is absent.
        downloadingPanel.show(String.format("Opening %s", sphereRemote.getString("name")));
    }

    protected void hideDownloadingPanel()
    {
        downloadingPanel.hide();
    }

    public void showSphereListProgressBar()
    {
        if (sphereListProgressBar == null)
            throw new WhirliiException("sphereListProgressBar is null");

        sphereListProgressBar.setVisibility(ProgressBar.VISIBLE);
    }

    public void hideSphereListProgressBar()
    {
        if (sphereListProgressBar == null)
            throw new WhirliiException("sphereListProgressBar is null");

        // INVISIBLE keeps the bar's layout space, so the rows do not move when it hides.
        sphereListProgressBar.setVisibility(ProgressBar.INVISIBLE);
    }

    /**
     * Replaces the list with a new one that wraps each ParseObject; an empty input gives an empty
     * list and an adapter with no rows.
     */
    private void populateSphereList(List<ParseObject> objs)
    {
        sphereList = new ArrayList<SphereParseObjectUnion>();

        for (ParseObject obj : objs)
        {
            sphereList.add(new SphereParseObjectUnion(obj));
        }
    }

    /**
     * The list must be rebuilt before binding, because populateListView reads sphereList.
     */
    public void showSphereList(List<ParseObject> objs)
    {
        populateSphereList(objs);
        populateListView();
    }

    /**
     * Unlike clearListView, this attaches an adapter with no rows instead of detaching the
     * adapter.
     */
    public void resetListView()
    {
        sphereList = new ArrayList<SphereParseObjectUnion>();
        populateListView();
    }
}
