package com.teldarel.socialsphere;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.teldarel.socialsphere.activities.InitialActivity;
import com.teldarel.socialsphere.activities.ShareSphereMainActivity;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest
{
    @After
    public void tearDown()
    {
        // Resets the Parse SDK between tests, the same step makeAlbumOfflineAndStartAgain takes
        // before starting the app again.
        ParseTestHelper.destroy();
    }

    /**
     * Every network the connectivity service reports is set to the state, so any check of any of
     * them sees it.
     */
    private static void setNetwork(NetworkInfo.State state)
    {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(state);
        }
    }

    /**
     * Local ids of the albums the app lists as not fully uploaded. The set is empty when the
     * preference was never stored.
     */
    private static Set<String> incompleteAlbums()
    {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getStringSet("syncIncompleteSpheres", Collections.<String>emptySet());
    }

    /** Makes an album of two pictures with the network off, then starts the app again with it on. */
    private static long makeAlbumOfflineAndStartAgain(String name) throws Exception
    {
        // Gives the current user a server id before the album is made.
        ParseUser.getCurrentUser().save();
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(
                TestAlbums.writePicture("offline_0", Color.RED), TestAlbums.writePicture("offline_1", Color.BLUE)));

        // made without network: the album stays local, listed as incomplete
        setNetwork(NetworkInfo.State.DISCONNECTED);
        TestAlbums.submit(TestAlbums.newAlbumIntent(paths), name);
        final long localId = AppSingleton.getSingleton().getSphereDataObject().getSphereID();
        // The preference set holds ids as strings, hence "" + localId.
        TestSupport.idleUntil("the album listed as incomplete", () -> incompleteAlbums().contains("" + localId));
        // No server id yet: the album exists only in the phone's database.
        assertNull(AppSingleton.getSingleton().getSphereDAO().getSphere(localId).getObjectId());

        // the next start, with network, is a new process: its SyncManager has not checked yet
        // (the check runs at most hourly per process, and this process ran it when it started)
        setNetwork(NetworkInfo.State.CONNECTED);
        // destroy and onCreate together stand for a new process.
        // TestSocialSphereApplication.onCreate drops the old SyncManager, so the hourly check runs
        // again.
        ParseTestHelper.destroy();
        RuntimeEnvironment.getApplication().onCreate();
        return localId;
    }

    private static InitialActivity launch()
    {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(InitialActivity.class, launch).setup().get();
    }

    /** Runs the work while the test holds the phone's database, where the upload stores the album's id. */
    private static <T> T holdingTheDatabase(Callable<T> work) throws Exception
    {
        // Another thread's write to this database waits until endTransaction. While work runs, the
        // upload cannot record the album's server id.
        SQLiteDatabase db = AppSingleton.getSingleton().getSphereDAO().getDBHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            return work.call();
        } finally {
            // Marked successful even when work throws, so anything work wrote is kept. The
            // exception still propagates.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    private static void waitForTheUpload()
    {
        final Sphere shown = AppSingleton.getSingleton().getSphereDataObject();
        // The upload counts as ended only when both hold: the album is off the incomplete list,
        // and no sync of the shown album is running.
        TestSupport.idleUntil("the album's upload", () -> incompleteAlbums().isEmpty()
                && !SyncManager.getSingleton().isSyncOfSphereRunning(shown));
    }

    /** Once the upload has ended, the album is on the server once, with its share code. */
    private static ParseObject checkSentOnce(String name, long localId) throws Exception
    {
        waitForTheUpload();
        Sphere local = AppSingleton.getSingleton().getSphereDAO().getSphere(localId);
        assertNotNull(local.getObjectId());
        // include("token") fetches the token with the album, so shareCode can be read without
        // another fetch.
        ParseObject remote = ParseQuery.getQuery("SphereEntity_test").include("token").get(local.getObjectId());
        assertEquals(name, remote.getString("name"));
        // The name is unique per run, so a count of one means the album was not sent twice.
        assertEquals(1, ParseQuery.getQuery("SphereEntity_test").whereEqualTo("name", name).count());
        // One tile per picture written in makeAlbumOfflineAndStartAgain.
        assertEquals(2, remote.getList("tiles").size());
        assertNotNull(remote.getParseObject("token").getString("shareCode"));
        return remote;
    }

    /** The phone holds the album's tiles once; the open view's pause and resume sends nothing, and Share opens. */
    private static void checkViewGoesOn(ActivityController<SphereViewOpenglES20Activity> view)
    {
        Sphere shown = AppSingleton.getSingleton().getSphereDataObject();
        assertEquals(2, AppSingleton.getSingleton().getTileDAO().getTilesOfSphere(shown).size());
        // A pause and resume of a view on an album already sent must start no sync.
        view.pause().resume();
        assertFalse(SyncManager.getSingleton().isSyncOfSphereRunning(shown));
        // Drops earlier starts, so the next ones read are Share's.
        shadowOf(view.get()).clearNextStartedActivities();
        view.get().shareTapped(null);
        // Share first starts a screen for a result. Answering it with RESULT_OK must lead on to
        // ShareSphereMainActivity.
        Intent tip = shadowOf(view.get()).getNextStartedActivityForResult().intent;
        shadowOf(view.get()).receiveResult(tip, Activity.RESULT_OK, null);
        assertEquals(ShareSphereMainActivity.class.getName(), shadowOf(view.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void albumMadeOfflineIsSentAtTheNextStart() throws Exception
    {
        String name = TestSupport.unique("Offline");
        long localId = makeAlbumOfflineAndStartAgain(name);
        // the launcher opens the album (the newest) in the 3D view while its upload runs: the test
        // holds the phone's database until the view is open
        ActivityController<SphereViewOpenglES20Activity> view = holdingTheDatabase(() -> Robolectric.buildActivity(
                SphereViewOpenglES20Activity.class, TestSupport.nextStarted(launch(), "the 3D view")).setup());
        checkSentOnce(name, localId);
        checkViewGoesOn(view);
    }

    @Test
    public void albumWhoseUploadEndsBeforeTheViewOpensIsSentOnce() throws Exception
    {
        String name = TestSupport.unique("Offline");
        long localId = makeAlbumOfflineAndStartAgain(name);
        // the launcher reads the album while its upload runs (the test holds the phone's database
        // until the launcher is set up); the upload ends, and only then the 3D view opens
        Intent open = holdingTheDatabase(() -> TestSupport.nextStarted(launch(), "the 3D view"));
        waitForTheUpload();
        // Built only after waitForTheUpload, so the view opens on an album already sent.
        ActivityController<SphereViewOpenglES20Activity> view = Robolectric.buildActivity(SphereViewOpenglES20Activity.class, open).setup();
        ParseObject remote = checkSentOnce(name, localId);

        // the view's update checks run one after another: once a second one has read the album
        // again from the server, the first one's new-tiles check has run
        final Sphere shown = AppSingleton.getSingleton().getSphereDataObject();
        // Each round saves a new name_search and waits until the shown album reads it back. Two
        // rounds are needed, because the checks run one after another.
        for (final String check : new String[] {"first check", "second check"}) {
            remote.put("name_search", check);
            remote.save();
            TestSupport.idleUntil("the view's " + check, () -> check.equals(shown.getRemoteObject().getString("name_search")));
        }
        checkViewGoesOn(view);
    }

    @Test
    public void vendorAlbumWithoutTilesListIsDownloaded() throws Exception
    {
        // as a vendor's phone saves its album (the vendor flag), its pictures still pending approval
        ParseUser.getCurrentUser().save();
        // Saved straight to the server with no tiles list at all.
        ParseObject album = new ParseObject("SphereEntity_test");
        album.put("name", TestSupport.unique("Event"));
        album.put("creationDate", new Date());
        album.put("vendorSphere", true);
        album.save();
        // A one-element array lets the callback hand the sphere back. Progress is ignored.
        final Sphere[] got = new Sphere[1];
        SyncManager.getSingleton().downloadSphere(album, Robolectric.buildActivity(Activity.class).setup().get(),
                sphere -> got[0] = sphere, progress -> { });
        TestSupport.idleUntil("the download's end", () -> got[0] != null);
        assertTrue(got[0].isVendorSphere());
        assertTrue(got[0].isInitialDownloadComplete());
        assertFalse(SyncManager.getSingleton().isSyncOfSphereRunning(got[0]));
    }

    @Test
    public void resumedUploadWhoseSaveFailsStaysPending() throws Exception
    {
        Sphere album = TestAlbums.createUploaded(TestSupport.unique("Gone"), 1);
        // the album is gone from the server (deleted from another phone): the resumed save fails
        ParseObject.createWithoutData("SphereEntity_test", album.getObjectId()).delete();
        SyncManager.getSingleton().resumeSendNewSphereToCloud(album, RuntimeEnvironment.getApplication());
        TestSupport.idleUntil("the resume's end", () -> !SyncManager.getSingleton().isSyncOfSphereRunning(album));
        // A failed resume leaves the album listed as incomplete.
        assertTrue(incompleteAlbums().contains("" + album.getSphereID()));
    }
}
