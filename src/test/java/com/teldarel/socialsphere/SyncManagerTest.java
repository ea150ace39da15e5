package com.teldarel.socialsphere;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    private static void setNetwork(NetworkInfo.State state)
    {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(state);
        }
    }

    private static Set<String> incompleteAlbums()
    {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getStringSet("syncIncompleteSpheres", Collections.<String>emptySet());
    }

    @Test
    public void albumMadeOfflineIsSentAtTheNextStart() throws Exception
    {
        ParseUser.getCurrentUser().save();
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(
                TestAlbums.writePicture("offline_0", Color.RED), TestAlbums.writePicture("offline_1", Color.BLUE)));
        String name = TestSupport.unique("Offline");

        // made without network: the album stays local, listed as incomplete
        setNetwork(NetworkInfo.State.DISCONNECTED);
        TestAlbums.submit(TestAlbums.newAlbumIntent(paths), name);
        final long localId = AppSingleton.getSingleton().getSphereDataObject().getSphereID();
        TestSupport.idleUntil("the album listed as incomplete", () -> incompleteAlbums().contains("" + localId));
        assertNull(AppSingleton.getSingleton().getSphereDAO().getSphere(localId).getObjectId());

        // the next start, with network, is a new process: its SyncManager has not checked yet
        // (the check runs at most hourly per process, and this process ran it when it started)
        setNetwork(NetworkInfo.State.CONNECTED);
        ParseTestHelper.destroy();
        SyncManager.singleton = null;
        RuntimeEnvironment.getApplication().onCreate();

        TestSupport.idleUntil("the album's upload", () -> incompleteAlbums().isEmpty());
        Sphere local = AppSingleton.getSingleton().getSphereDAO().getSphere(localId);
        assertNotNull(local.getObjectId());
        ParseObject remote = ParseQuery.getQuery("SphereEntity_test").include("token").get(local.getObjectId());
        assertEquals(name, remote.getString("name"));
        assertEquals(2, remote.getList("tiles").size());
        assertNotNull(remote.getParseObject("token").getString("shareCode"));
    }
}
