/*
 * Tests the notifications screen end to end against the test server. A second user signs up, joins
 * the owner's album and writes Notification rows directly as JSON, then writes one more for an
 * album of her own that she shares with him. The screen, opened from the 3D view's side menu, must
 * list every row but the like, newest first, with its text, icon, age and bold-for-unread style.
 * Tapping a row marks it viewed on the server and opens its album, first downloading the album if
 * it is not on the phone. sharedAlbum and notification build the raw rows her app would write.
 */
package com.teldarel.socialsphere.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.TestAlbums;
import com.teldarel.socialsphere.TestSupport;
import com.teldarel.socialsphere.TestSupport.OtherUser;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    @Test
    public void notificationsListAndOpenTheirAlbum() throws Exception
    {
        String name = TestSupport.unique("Alerts");
        SphereViewOpenglES20Activity view = TestAlbums.createUploadedView(name, 1).get();
        Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
        String tileId = sphere.getTiles().get(0).getObjectId();

        // Bea adds pictures, likes and comments in the album: her app notifies the owner each time;
        // then she shares an album of her own with him
        OtherUser bea = OtherUser.signUp("Bea", "Alerts");
        // She joins with the share code held in the album's token, so she may add to it.
        bea.join(sphere.getRemoteObject().getParseObject("token").getString("shareCode"));
        // Of the four rows written below, one is a like, which the list leaves out.
        String added = bea.create("Notification", notification(bea, sphere.getObjectId(), name, 1, null)).getString("objectId");
        bea.create("Notification", notification(bea, sphere.getObjectId(), name, 5, tileId));
        bea.create("Notification", notification(bea, sphere.getObjectId(), name, 3, tileId));
        String beasName = TestSupport.unique("Beas");
        String beasAlbum = sharedAlbum(bea, beasName);
        String shared = bea.create("Notification", notification(bea, beasAlbum, beasName, 6, null)).getString("objectId");

        // a little later, side menu, alerts: likes are not listed, the newest comes first
        long addedAt = ParseQuery.getQuery("Notification").get(added).getCreatedAt().getTime();
        // Some time is let pass after the rows were written, before the list works out their ages.
        TestSupport.idleUntil("a moment", () -> System.currentTimeMillis() > addedAt + 1500);
        ((ViewGroup) view.findViewById(R.id.sphere_view_tabbar)).getChildAt(0).performClick();
        view.findViewById(R.id.menu_alerts_button).performClick();
        Intent next = shadowOf(view).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), next.getComponent().getClassName());
        NotificationsActivity alerts = Robolectric.buildActivity(NotificationsActivity.class, next).setup().get();
        ListView list = (ListView) alerts.findViewById(R.id.notifications_list_view);
        // Four rows were written, but the list is polled until it shows three.
        TestSupport.idleUntil("the notifications", () -> list.getChildCount() == 3);
        // The title counts only the listed rows.
        assertEquals("3 notifications", alerts.getTitle().toString());
        assertEquals("Bea Alerts shared the " + beasName + " album with you", description(list, 0).getText().toString());
        assertEquals(R.drawable.notification_sphere_icon, icon(list, 0));
        assertEquals("Bea Alerts commented on " + name + " album", description(list, 1).getText().toString());
        assertEquals(R.drawable.notifications_comment_icon, icon(list, 1));
        assertEquals("Bea Alerts added tiles to " + name + " album", description(list, 2).getText().toString());
        assertEquals(R.drawable.notifications_add_icon, icon(list, 2));
        // The age is a number with an s, m, h or d unit.
        assertTrue(((TextView) list.getChildAt(2).findViewById(R.id.notification_age)).getText().toString().matches("\\d+[smhd]"));
        // Unread rows are shown in bold.
        assertEquals(Typeface.BOLD, description(list, 2).getTypeface().getStyle());

        // opening one marks it viewed on the server and opens its album
        list.getChildAt(2).performClick();
        TestSupport.idleUntil("the notification marked viewed", () ->
                ParseQuery.getQuery("Notification").get(added).getInt("viewed") == 1);
        Intent opened = shadowOf(alerts).getNextStartedActivity();
        assertEquals(SphereViewOpenglES20Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals(sphere.getObjectId(), AppSingleton.getSingleton().getSphereDataObject().getObjectId());
        // Once the row is marked viewed, it is shown in normal type.
        TestSupport.idleUntil("the row shown as read", () -> description(list, 2).getTypeface().getStyle() == Typeface.NORMAL);

        // Bea's album is not on the phone: it is downloaded, then opened
        list.getChildAt(0).performClick();
        TestSupport.idleUntil("her album opened", () -> shadowOf(alerts).peekNextStartedActivity() != null);
        assertEquals(SphereViewOpenglES20Activity.class.getName(), shadowOf(alerts).getNextStartedActivity().getComponent().getClassName());
        Sphere downloaded = AppSingleton.getSingleton().getSphereDataObject();
        assertEquals(beasAlbum, downloaded.getObjectId());
        // The downloaded album is stored locally under its name.
        assertEquals(beasName, AppSingleton.getSingleton().getSphereDAO().getSphere(beasAlbum).getName());
        assertEquals(1, downloaded.getNumOfTiles());
        // Opening the shared album also marks its row viewed.
        assertEquals(1, ParseQuery.getQuery("Notification").get(shared).getInt("viewed"));
    }

    /**
     * An album of one picture that Bea's phone uploaded and shared with the owner, as SyncManager
     * and Sphere.shareWithUsers write it.
     */
    private static String sharedAlbum(OtherUser bea, String name) throws Exception
    {
        // The owner's user pointer goes into sharedUsers, usersWrite and the album's ACL.
        JSONObject me = OtherUser.pointer("_User", ParseUser.getCurrentUser().getObjectId());
        JSONObject readWrite = new JSONObject().put("read", true).put("write", true);
        // The tile is public read-write as well as hers, and carries one uploaded green picture.
        String tile = bea.create("TileEntity_test", new JSONObject().put("index", 0).put("type", 1)
                .put("ownerId", bea.objectId).put("ownerUser", bea.me())
                .put("picture", bea.upload("picture.jpg", TestSupport.jpeg(Color.GREEN)))
                .put("ACL", new JSONObject().put("*", readWrite).put(bea.objectId, readWrite))).getString("objectId");
        // The album lists that one tile and grants read and write to only her and the owner; its
        // object id is returned.
        return bea.create("SphereEntity_test", new JSONObject().put("name", name).put("name_search", name.toLowerCase())
                .put("owner", bea.objectId).put("ownerUser", bea.me()).put("numimages", 1).put("publicWhirlii", 0)
                .put("creationDate", new JSONObject().put("__type", "Date").put("iso", "2015-06-01T10:00:00.000Z"))
                .put("shared", 1).put("privacyMode", 3)
                .put("tiles", new JSONArray().put(OtherUser.pointer("TileEntity_test", tile)))
                .put("preview", bea.upload("preview.jpg", TestSupport.jpeg(Color.GREEN)))
                .put("sharedUsers", new JSONArray().put(me)).put("usersWrite", new JSONArray().put(me))
                .put("ACL", new JSONObject().put(bea.objectId, readWrite).put(me.getString("objectId"), readWrite)))
                .getString("objectId");
    }

    /** A Notification row to the album's owner, as WhirliiNotifications.postNotificationToEverybody writes it. */
    private static JSONObject notification(OtherUser from, String albumId, String albumName, int type, String tileId) throws Exception
    {
        String me = ParseUser.getCurrentUser().getObjectId();
        // Anyone may read the row, and only the recipient may write it, which he needs in order to
        // mark it viewed.
        JSONObject row = new JSONObject().put("userFrom", from.me()).put("userTo", OtherUser.pointer("_User", me))
                .put("userFrom_firstName", from.firstName).put("userFrom_lastName", from.lastName)
                .put("sphere_name", albumName).put("sphere_id", albumId).put("type", type)
                .put("ACL", new JSONObject().put("*", new JSONObject().put("read", true))
                        .put(me, new JSONObject().put("write", true)));
        // tileId is added only when one is given.
        return tileId == null ? row : row.put("tileId", tileId);
    }

    private static TextView description(ListView list, int row)
    {
        return (TextView) list.getChildAt(row).findViewById(R.id.notification_description);
    }

    private static int icon(ListView list, int row)
    {
        ImageView icon = (ImageView) list.getChildAt(row).findViewById(R.id.notification_icon);
        // The icon is identified by the resource its drawable was created from.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
