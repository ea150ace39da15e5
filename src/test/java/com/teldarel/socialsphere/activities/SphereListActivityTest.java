/*
 * Robolectric tests of the album list screen. The first test opens the list from the 3D view's
 * side menu and checks the owner's two tabs. It then switches user, grants that user access
 * through a cloud function, and checks the album appears only under friends' albums, with the
 * server's preview. The second test clears every local album record and file, so two albums exist
 * only on the server. It then checks that an album deleted meanwhile fails to open, and that the
 * other downloads its first 16 tiles and atlas, opens, and later opens locally. rowsOf is the
 * shared wait each check goes through.
 */
package com.teldarel.socialsphere.activities;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.TestAlbums;
import com.teldarel.socialsphere.TestSupport;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SphereListActivityTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    /** Waits until the list has merged the server's answer into the local rows. */
    private static ListView rowsOf(SphereListActivity list, int count)
    {
        ListView rows = list.findViewById(R.id.spherelist_list);
        // Requiring the progress bar to be hidden keeps a matching count of local rows from ending
        // the wait before the server's rows are merged in.
        TestSupport.idleUntil(count + " rows", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == count
                && list.findViewById(R.id.spherelist_progress_bar).getVisibility() != View.VISIBLE);
        return rows;
    }

    private static String text(View row, int id)
    {
        // Assumes the id names a TextView inside the given row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void sideMenuListsMyAlbumsAndFriendsAlbums() throws Exception
    {
        String name = TestSupport.unique("Lake");
        // Two pictures, which the row later shows as "2 Shots".
        SphereViewOpenglES20Activity view = TestAlbums.createUploadedView(name, 2).get();
        Sphere album = AppSingleton.getSingleton().getSphereDataObject();

        // The side menu is found by its visible label, not by an id.
        TestSupport.viewWithText(view, "Menu").performClick();
        view.findViewById(R.id.menu_view_albums_but).performClick();
        Intent next = shadowOf(view).getNextStartedActivity();
        assertEquals(SphereListActivity.class.getName(), next.getComponent().getClassName());
        // The list is built from the intent the menu button started, not from a fresh one.
        SphereListActivity list = Robolectric.buildActivity(SphereListActivity.class, next).setup().get();
        // the local album and its copy on the server make one row
        View row = rowsOf(list, 1).getChildAt(0);
        assertEquals(name, text(row, R.id.spherelistview_txtTitle));
        assertEquals("2 Shots", text(row, R.id.spherelistview_numTiles));

        // the other tab, tapped before the server answers, shows none of my albums
        SphereListActivity quick = Robolectric.buildActivity(SphereListActivity.class).create().start().resume().get();
        quick.findViewById(R.id.sphere_list_friends_albums_btn).performClick();
        ListView shared = rowsOf(quick, 0);
        // A blocking query on the same class, then idling the main looper, lets any pending server
        // answer reach the screen; the tab must still be empty afterwards.
        ParseQuery.getQuery("SphereEntity_test").find();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shared.getAdapter().getCount());

        // another person, who joined the album, sees it under friends' albums only
        TestAlbums.switchUser();
        HashMap<String, Object> params = new HashMap<>();
        params.put("sphereId", album.getObjectId());
        params.put("writePermission", true);
        // Gives the new user write access to the first user's album by its objectId.
        ParseCloud.callFunction("giveAccessToSphere", params);

        // For the new user, "my albums" has no rows.
        list = Robolectric.buildActivity(SphereListActivity.class).setup().get();
        rowsOf(list, 0);
        list.findViewById(R.id.sphere_list_friends_albums_btn).performClick();
        row = rowsOf(list, 1).getChildAt(0);
        assertEquals(name, text(row, R.id.spherelistview_txtTitle));
        assertEquals("2 Shots", text(row, R.id.spherelistview_numTiles));
        ImageView thumb = row.findViewById(R.id.spherelistview_imgIcon);
        // the album's preview from the server: the first picture's centre square
        TestSupport.idleUntil("the album's preview", () -> ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 240);

        // Switching back to "my albums" must still show no rows; the joined album is listed only
        // under friends' albums.
        list.findViewById(R.id.sphere_list_my_albums_btn).performClick();
        rowsOf(list, 0);
    }

    @Test
    public void downloadsAnAlbumFromTheServerThenOpensItLocally() throws Exception
    {
        // Seventeen tiles is one more than the 16 fetched on the first download, so the tile limit
        // is observable.
        Sphere album = TestAlbums.createUploaded(TestSupport.unique("Hike"), 17);
        String objectId = album.getObjectId();
        // A second server album with only an owner; it is deleted after the list shows it.
        ParseObject gone = new ParseObject("SphereEntity_test");
        gone.put("owner", ParseUser.getCurrentUser().getObjectId());
        gone.save();
        // the album is now only on the server, as on another phone
        AppSingleton.getSingleton().getSphereDAO().getDBHelper().clearDatabase();
        for (File file : RuntimeEnvironment.getApplication().getFilesDir().listFiles()) {
            file.delete();
        }

        ActivityController<SphereListActivity> controller = Robolectric.buildActivity(SphereListActivity.class).setup();
        SphereListActivity list = controller.get();
        // Both server albums are listed, and none of them comes from local storage.
        ListView rows = rowsOf(list, 2);
        // an album deleted on the server meanwhile doesn't open, and the list takes taps again
        gone.delete();
        // The row order is not fixed, so the uploaded album's position is found by its title.
        int at = text(rows.getChildAt(0), R.id.spherelistview_txtTitle).equals(album.getName()) ? 0 : 1;
        // Tapping the deleted album must fail; isOpeningSphere falling back to false is the sign
        // that the list takes taps again.
        rows.performItemClick(rows.getChildAt(1 - at), 1 - at, 0);
        TestSupport.idleUntil("the failed fetch", () -> !list.isOpeningSphere);
        rows.performItemClick(rows.getChildAt(at), at, 0);
        // Waits for the download to finish and the 3D view to be started.
        Intent next = TestSupport.nextStarted(list, "the download");
        assertEquals(SphereViewOpenglES20Activity.class.getName(), next.getComponent().getClassName());

        // the first 16 tiles (tiles_limit_at_initial_download), their pictures and the atlas
        Sphere local = AppSingleton.getSingleton().getSphereDAO().getSphere(objectId);
        local.loadLocalTiles();
        assertEquals(16, local.getNumOfTiles());
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Index 15 is the last tile downloaded; index 16, the seventeenth, stays on the server
        // only.
        assertTrue(new File(files, local.getImagePathForIndex(15)).exists());
        assertFalse(new File(files, local.getImagePathForIndex(16)).exists());
        assertTrue(new File(files, local.getStoragePrefix() + "atlaspage_1.jpg").exists());
        assertEquals(objectId, AppSingleton.getSingleton().getSphereDataObject().getObjectId());
        assertNotNull(Robolectric.buildActivity(SphereViewOpenglES20Activity.class, next).setup().get());

        // back on the list, the album is local and opens at once
        controller.pause().resume();
        rows = rowsOf(list, 1);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(SphereViewOpenglES20Activity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Opening locally keeps the 16 downloaded tiles and fetches none of the rest.
        assertEquals(16, AppSingleton.getSingleton().getSphereDataObject().getNumOfTiles());
    }
}
