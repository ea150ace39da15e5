/*
 * Robolectric test of the album info screen. It uploads a two-picture album, then has a second
 * user join it and write counter updates, a notification and activity rows to the server directly.
 * It then reopens the album, taps the info tab and builds the info screen from the intent that was
 * started for a result. The test checks the screen's counts, the order and weight of its feed
 * rows, and that the timeline query returns only rows for this album. Tapping a feed row hands a
 * result back, and the 3D view then opens the full-screen viewer on the tapped tile.
 */
package com.teldarel.socialsphere.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.TestAlbums;
import com.teldarel.socialsphere.TestSupport;
import com.teldarel.socialsphere.TestSupport.OtherUser;
import com.teldarel.socialsphere.WhirliiActivity;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers pin a 360x640 dp screen for every layout in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SphereInfoActivityTest
{
    @After
    public void tearDown()
    {
        // Runs after each test, whether it passed or failed.
        ParseTestHelper.destroy();
    }

    @Test
    public void infoShowsTheAlbumAndItsActivity() throws Exception
    {
        // This name is written as sphere_name on every row below and later comes back as the info
        // screen's title.
        String name = TestSupport.unique("Info");
        // Two pictures: that is where "#2" comes from, and it makes tile index 1, used for every
        // row, the second picture.
        ActivityController<SphereViewOpenglES20Activity> first = TestAlbums.createUploadedView(name, 2);
        Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
        // The second tile's id goes into each activity row and the notification, which ties all of
        // them to one picture.
        String tileId = sphere.getTiles().get(1).getObjectId();

        // Bea joins, then likes and comments on the second picture from her phone, as her app writes it
        OtherUser bea = OtherUser.signUp("Bea", "Info");
        // The share code is read from the album's token object, the same one the join flow uses.
        bea.join(sphere.getRemoteObject().getParseObject("token").getString("shareCode"));
        JSONObject album = OtherUser.pointer("SphereEntity_test", sphere.getObjectId());
        // Each Increment op adds one on the server, so likes and comments each read "#1" later,
        // not a value the phone computed.
        bea.update("SphereEntity_test", sphere.getObjectId(), new JSONObject()
                .put("tileLikesCount", increment()).put("commentsCount", increment()));
        // This row is created first; the row at 71 is created after it, so in the newest-first
        // feed this one ends up second.
        bea.create("Activity", activity(bea, album, name, 5, tileId));
        // The notification names the current user as receiver and carries the same tileId; its ACL
        // gives read to everyone and write only to that receiver.
        bea.create("Notification", new JSONObject().put("userFrom", bea.me())
                .put("userTo", OtherUser.pointer("_User", ParseUser.getCurrentUser().getObjectId()))
                .put("userFrom_firstName", "Bea").put("userFrom_lastName", "Info").put("sphere_name", name)
                .put("sphere_id", sphere.getObjectId()).put("type", 3).put("tileId", tileId)
                .put("ACL", new JSONObject().put("*", new JSONObject().put("read", true))
                        .put(ParseUser.getCurrentUser().getObjectId(), new JSONObject().put("write", true))));
        // Created last, so the feed shows this row at position 0.
        bea.create("Activity", activity(bea, album, name, 3, tileId));

        // the album opened again (the info tip seen before): Info shows it as the server has it
        SphereViewOpenglES20Activity view = TestAlbums.reopen(first).get();
        // commit() writes synchronously, so the flag is stored before the click on the next line
        // runs.
        PreferenceManager.getDefaultSharedPreferences(view).edit().putBoolean("INFO", true).commit();
        view.findViewById(R.id.sphere_view_tabbar_info).performClick();
        // The request is kept: its intent builds the info screen here, and at 113 it routes the
        // info screen's answer back to the view.
        ShadowActivity.IntentForResult request = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(SphereInfoActivity.class.getName(), request.intent.getComponent().getClassName());
        SphereInfoActivity info = Robolectric.buildActivity(SphereInfoActivity.class, request.intent).setup().get();

        assertEquals(name, info.getTitle().toString());
        assertEquals("Anonymous User", text(info, R.id.sphere_info_owner));
        // Two contributors: the owner and Bea, who joined at 60.
        assertEquals("2", text(info, R.id.sphere_info_contributors));
        assertEquals("#2", text(info, R.id.sphere_info_pictures));
        assertEquals("#0", text(info, R.id.sphere_info_videos));
        assertEquals("#1", text(info, R.id.sphere_info_likes));
        assertEquals("#1", text(info, R.id.sphere_info_comments));

        // the feed, newest first; her comment is unseen (its notification not yet viewed on the tile)
        ListView feed = (ListView) info.findViewById(R.id.activity_list_view);
        // The feed fills in asynchronously; waiting for exactly two children confirms that both
        // rows on this album, and nothing else, were loaded.
        TestSupport.idleUntil("the activity feed", () -> feed.getChildCount() == 2);
        TextView comment = (TextView) feed.getChildAt(0).findViewById(R.id.activity_text);
        TextView like = (TextView) feed.getChildAt(1).findViewById(R.id.activity_text);
        assertEquals("Bea Info commented on a photo or video", comment.getText().toString());
        assertEquals("Bea Info liked a photo or video", like.getText().toString());
        // the timeline of my albums leaves out her activity on her own album
        JSONObject hers = OtherUser.pointer("SphereEntity_test", bea.create("SphereEntity_test",
                new JSONObject().put("owner", bea.objectId)).getString("objectId"));
        // This row belongs to Bea's own album, so the loop at 103 fails if the timeline includes
        // it.
        bea.create("Activity", activity(bea, hers, "Hers", 3, tileId));
        final List<ParseObject> timeline = new ArrayList<>();
        // The callback collects whatever the query finds, and the idle loop waits until at least
        // one row has arrived.
        WhirliiActivity.getAllActivity((found, e) -> timeline.addAll(found));
        TestSupport.idleUntil("the timeline", () -> !timeline.isEmpty());
        for (ParseObject row : timeline) {
            assertEquals(sphere.getObjectId(), row.getParseObject("sphere").getObjectId());
        }
        assertEquals(Typeface.BOLD, comment.getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, like.getTypeface().getStyle());

        // a row opens its picture full screen in the 3D view
        feed.getChildAt(0).performClick();
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        // Replays the info screen's result into the 3D view as its activity result, which is what
        // starts the full-screen viewer.
        shadowOf(view).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        Intent fullscreen = shadowOf(view).getNextStartedActivity();
        assertEquals(NewSphereFullscreenPhotoViewActivity.class.getName(), fullscreen.getComponent().getClassName());
        // Index 1 is the tileIndex written by activity(), so the viewer opens on the tapped row's
        // picture.
        assertEquals(1, fullscreen.getIntExtra("selectedImageIndex", -1));
    }

    /** An Activity row as WhirliiActivity.post writes it. */
    private static JSONObject activity(OtherUser user, JSONObject album, String name, int type, String tileId) throws Exception
    {
        // tileIndex is always 1, so every row made here points at the album's second picture. The
        // ACL grants read to everyone and write only to the row's author.
        return new JSONObject().put("sphere", album).put("sphere_name", name).put("user", user.me())
                .put("type", type).put("tileIndex", 1).put("tileId", tileId)
                .put("user_fn", user.firstName).put("user_ln", user.lastName)
                .put("ACL", new JSONObject().put("*", new JSONObject().put("read", true))
                        .put(user.objectId, new JSONObject().put("write", true)));
    }

    private static JSONObject increment() throws Exception
    {
        // Parse's Increment operation: the server adds amount to the stored number instead of
        // replacing it.
        return new JSONObject().put("__op", "Increment").put("amount", 1);
    }

    private static String text(Activity activity, int id)
    {
        // Assumes the view with this id exists and is a TextView; otherwise the cast or the call
        // throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
