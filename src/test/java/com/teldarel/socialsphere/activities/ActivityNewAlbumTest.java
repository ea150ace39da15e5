/*
 * Creates albums through the new-album screen and checks what lands on the Parse backend and in
 * the local DAOs. The first test reads the uploaded album, its tiles and its share token back from
 * the "_test" classes. It checks that the local rows carry the same object ids in the same order,
 * and round-trips two fields through the DAOs. The second test passes a video file holding only a
 * few text bytes, and the third leaves the name empty and expects the screen to refuse.
 * AppSingleton carries the current album and the DAOs between the app code and the assertions.
 */
package com.teldarel.socialsphere.activities;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.TestAlbums;
import com.teldarel.socialsphere.TestSupport;
import com.teldarel.socialsphere.Tile;
import com.teldarel.socialsphere.db.TileType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityNewAlbumTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    @Test
    public void namedAlbumIsUploadedWithTilesAndShareCode() throws Exception
    {
        String name = TestSupport.unique("Trip");
        // This two-tile album is the one every read below goes back to, by its object id.
        Sphere sphere = TestAlbums.createUploaded(name, 2);

        // include("token") fetches the token object in the same query, so getParseObject("token")
        // below has its fields without a second fetch.
        ParseObject remote = ParseQuery.getQuery("SphereEntity_test").include("token").get(sphere.getObjectId());
        assertEquals(name, remote.getString("name"));
        assertEquals(2, remote.getList("tiles").size());
        assertNotNull(remote.getParseFile("preview"));
        // Both tile ids are queried at once; only the size and the first result's picture are
        // checked, so the order of the results does not matter.
        List<ParseObject> tiles = ParseQuery.getQuery("TileEntity_test").whereContainedIn("objectId", 
                java.util.Arrays.asList(sphere.getTiles().get(0).getObjectId(), sphere.getTiles().get(1).getObjectId())).find();
        assertEquals(2, tiles.size());
        assertNotNull(tiles.get(0).getParseFile("picture"));

        // the share code is one genShareCode made, on a token of this album
        ParseObject token = remote.getParseObject("token");
        assertTrue(token.getString("shareCode").matches("[A-HJ-NP-Z2-9]{6}"));
        assertEquals(sphere.getObjectId(), token.getParseObject("sphere").getObjectId());
        // The token ties the album to the signed-in user who created it.
        assertEquals(ParseUser.getCurrentUser().getObjectId(), token.getParseObject("user").getObjectId());

        // the local rows carry the object ids
        Sphere local = AppSingleton.getSingleton().getSphereDAO().getSphere(sphere.getSphereID());
        assertEquals(sphere.getObjectId(), local.getObjectId());
        // The re-read row must be marked as synced after the upload.
        assertTrue(local.isInitialSyncDone());
        List<String> localTileIds = new ArrayList<>();
        for (Tile tile : AppSingleton.getSingleton().getTileDAO().getTilesOfSphere(local)) {
            localTileIds.add(tile.getObjectId());
        }
        List<String> remoteTileIds = new ArrayList<>();
        for (ParseObject tile : remote.<ParseObject>getList("tiles")) {
            remoteTileIds.add(tile.getObjectId());
        }
        // Comparing lists checks order as well as content: the DAO returns the album's tiles in
        // the same order as the remote tiles array.
        assertEquals(remoteTileIds, localTileIds);

        // a download's flag and a number with a leading zero read back as stored
        local.setBeingDownloaded(true);
        // The flag is saved through updateSphere and checked on a freshly read row, not on the
        // object in hand.
        AppSingleton.getSingleton().getSphereDAO().updateSphere(local);
        assertTrue(AppSingleton.getSingleton().getSphereDAO().getSphere(local.getSphereID()).isBeingDownloaded());
        Tile first = AppSingleton.getSingleton().getTileDAO().getTilesOfSphere(local).get(0);
        // A leading zero would be lost if the contact went through a numeric column or parse, so
        // an exact string match on read-back checks that it did not.
        first.setVendorContact("05550001111");
        AppSingleton.getSingleton().getTileDAO().updateTile(first);
        assertEquals("05550001111", AppSingleton.getSingleton().getTileDAO().getTile(first.getTileID()).getVendorContact());

        // the album is counted on its owner
        final String me = ParseUser.getCurrentUser().getObjectId();
        // The owner's count is polled until it reads one, since it may be set after the album's
        // own save returns.
        TestSupport.idleUntil("the owner's album count", () -> ParseUser.getQuery().get(me).getInt("countOwnSpheres") == 1);
    }

    @Test
    public void videoWithoutThumbnailStillGetsItsTile() throws Exception
    {
        // Saving gives the current user an object id on the server before any album is created.
        ParseUser.getCurrentUser().save();
        // The file holds a few text bytes, not a playable video.
        File video = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "VID_nothumb.mp4");
        Files.write(video.toPath(), "a video".getBytes("UTF-8"));
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(TestAlbums.writePicture("whole", Color.RED), video.getPath()));
        // SelectedTypes holds one type per path, in the same order: picture for the first path,
        // video for the second.
        Intent naming = TestAlbums.newAlbumIntent(paths).putIntegerArrayListExtra("SelectedTypes", new ArrayList<>(Arrays.asList(
                TileType.TILE_TYPE_PICTURE.getValue(), TileType.TILE_TYPE_VIDEO.getValue())));
        TestAlbums.submit(naming, TestSupport.unique("NoThumb"));
        // Both paths became tiles on the album the app now holds as current.
        assertEquals(2, AppSingleton.getSingleton().getSphereDataObject().getTiles().size());
    }

    @Test
    public void albumWithoutNameIsRefused() throws Exception
    {
        ArrayList<String> paths = new ArrayList<>(Collections.singletonList(TestAlbums.writePicture("unnamed", Color.GREEN)));
        // setup() runs create, start and resume, so the layout and its error view exist before the
        // checks.
        ActivityNewAlbum naming = Robolectric.buildActivity(ActivityNewAlbum.class, TestAlbums.newAlbumIntent(paths)).setup().get();
        View error = naming.findViewById(R.id.activity_new_album_error);
        assertEquals(View.GONE, error.getVisibility());

        // the create button, below the field and its error
        ((ViewGroup) error.getParent()).getChildAt(2).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        // No next screen is started and no album row is written, so the refusal happens before
        // anything is saved.
        assertNull(shadowOf(naming).getNextStartedActivity());
        assertTrue(AppSingleton.getSingleton().getSphereDAO().getAllSpheres().isEmpty());
    }
}
