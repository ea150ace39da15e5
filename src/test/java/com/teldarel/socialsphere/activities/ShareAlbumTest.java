/*
 * Drives album sharing under Robolectric against a Parse backend and checks what each share leaves
 * behind. Each test builds an uploaded album open in its 3D view, then goes share tab, tip, share
 * screen and, when needed, the contacts picker; each helper asserts which activity was started
 * before building it, so a wrong hop fails at that step. The first test picks a phone contact and
 * a friend and checks the SMS, the push, the album's remote access lists, the friend's
 * notification and the contact's Invite. The second types a bare number and checks the question
 * dialog, the SMS and the open invite that then appears among the favourites.
 */
package com.teldarel.socialsphere.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.PhoneContacts;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.TestAlbums;
import com.teldarel.socialsphere.TestSupport;
import com.teldarel.socialsphere.TestSupport.OtherUser;
import com.teldarel.socialsphere.TutorialActivity;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareAlbumTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    /** The 3D view's share tab, through the one-time tip shown before it the first time. */
    private static ShareSphereMainActivity openShare(SphereViewOpenglES20Activity view)
    {
        // Clears the queue first, so the reads below return only what the tap started and not an
        // activity queued while the view was built.
        shadowOf(view).clearNextStartedActivities();
        view.findViewById(R.id.sphere_view_tabbar_share).performClick();
        // The first tap starts the tip for a result instead of the share screen, so the tip is
        // read from the for-result queue.
        Intent tip = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals(TutorialActivity.class.getName(), tip.getComponent().getClassName());
        // Sending RESULT_OK back to the view is what makes it go on and start the share screen
        // read on the next line.
        shadowOf(view).receiveResult(tip, Activity.RESULT_OK, null);
        Intent next = shadowOf(view).getNextStartedActivity();
        assertEquals(ShareSphereMainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ShareSphereMainActivity.class, next).setup().get();
    }

    /** "Choose from contacts" on the share screen. */
    private static ShareActivity openContacts(ShareSphereMainActivity main)
    {
        // Finds the control by position, not by id: the content frame's first child is the
        // screen's root view, and that root's last child is clicked. If the layout's child order
        // changes, this clicks a different view.
        ViewGroup screen = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ShareActivity.class, next).setup().get();
    }

    private static void tapRow(ListView list, int position)
    {
        // Robolectric does not lay out list rows by itself, so without populateItems getChildAt
        // has no row to return.
        shadowOf(list).populateItems();
        // performItemClick hands the row view, its position and the adapter's id to the list's
        // item listener, as a real tap does.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /**
     * first and second are View visibility constants for the check marks of rows 0 and 1; for
     * example INVISIBLE, VISIBLE means only the second row is picked.
     */
    private static void assertChecks(ListView list, int first, int second)
    {
        shadowOf(list).populateItems();
        assertEquals(first, list.getChildAt(0).findViewById(R.id.share_contacts_list_item_check).getVisibility());
        assertEquals(second, list.getChildAt(1).findViewById(R.id.share_contacts_list_item_check).getVisibility());
    }

    @Test
    public void sharesWithContactAndFriendBySmsLinkAndPush() throws Exception
    {
        OtherUser bea = OtherUser.signUp("Bea", "Friend");
        // Bea gets an installation so that the push checked further down has a device to target.
        bea.installApp();
        // A pointer to Bea's user built from her id alone. It is enough for adding the friendship
        // and for comparing object ids.
        final ParseUser friend = ParseUser.createWithoutData(ParseUser.class, bea.objectId);
        String name = TestSupport.unique("Holiday");
        SphereViewOpenglES20Activity view = TestAlbums.createUploadedView(name, 2).get();
        ParseUser owner = ParseUser.getCurrentUser();
        AppSingleton.getSingleton().addFriendToCurrentUser(friend);
        final ParseQuery<ParseObject> friendship = ParseQuery.getQuery("Friendship").whereEqualTo("user1", owner);
        // Waits until the Friendship row exists before the share screen opens, so the favourites
        // list it loads includes Bea.
        TestSupport.idleUntil("the friendship", () -> friendship.count() == 1);
        PhoneContacts.install();
        // Zoe's contact record id is kept so her Invite can be found by it after the share.
        long zoe = PhoneContacts.add("Zoe Contact", "+15550001111");
        PhoneContacts.add("Adam Other", "+15550002222");
        Sphere album = AppSingleton.getSingleton().getSphereDataObject();
        String code = TestAlbums.shareCode(album);
        // An earlier invite for a third person. With Bea it makes the favourites list two rows
        // long, and it sorts first, which puts Bea at row 1.
        ParseObject aaron = new ParseObject("Invite");
        aaron.put("user", owner);
        aaron.put("personName", "Aaron Invited");
        aaron.put("phoneNumber", "+15550009999");
        aaron.put("state", 0);
        aaron.put("contactRecordId", 999999L);
        aaron.save();

        ShareSphereMainActivity main = openShare(view);
        assertEquals("Album Code is " + code,
                ((TextView) main.findViewById(R.id.share_sphere_main_album_code)).getText().toString());
        final ShareActivity share = openContacts(main);
        assertEquals("Album Code is " + code, ((TextView) share.findViewById(R.id.share_joincode_lbl)).getText().toString());
        final ListView contacts = share.findViewById(R.id.share_contacts_view);
        final ListView favorites = share.findViewById(R.id.share_favorites_view);
        // Both lists fill asynchronously: 2 phone contacts, and 2 favourites, Aaron's invite plus
        // Bea.
        TestSupport.idleUntil("the phone's contacts", () -> contacts.getAdapter().getCount() == 2);
        TestSupport.idleUntil("the friends", () -> favorites.getAdapter() != null && favorites.getAdapter().getCount() == 2);

        // Zoe, picked in a search of the contacts, then the search cancelled: Zoe sorts after Adam
        final EditText search = share.findViewById(R.id.contacts_search);
        // The search narrows the contacts to Zoe alone, so row 0 is her when tapped.
        search.setText("zoe");
        TestSupport.idleUntil("the search", () -> contacts.getAdapter().getCount() == 1);
        tapRow(contacts, 0);
        // A search with no match must show the no-results view. Cancelling then restores both
        // contacts, and Zoe's check has to survive the filtering, shown in row 1 because she sorts
        // after Adam.
        search.setText("nobody");
        TestSupport.idleUntil("no results", () -> share.findViewById(R.id.no_results_found).getVisibility() == View.VISIBLE);
        share.findViewById(R.id.contacts_cancel_search).performClick();
        TestSupport.idleUntil("all contacts", () -> contacts.getAdapter().getCount() == 2);
        assertChecks(contacts, View.INVISIBLE, View.VISIBLE);

        // the friend, picked in a search of the favourites (Aaron's invite sorts first), then the action bar's done
        share.findViewById(R.id.share_favorites_button).performClick();
        // The same search field filters the favourites once their tab is active; "bea" leaves Bea
        // at row 0.
        search.setText("bea");
        tapRow(favorites, 0);
        // Clearing the search brings Aaron back at row 0, so Bea's check is expected in row 1.
        search.setText(null);
        assertChecks(favorites, View.INVISIBLE, View.VISIBLE);
        // clickMenuItem returns true only if the activity handled the done item.
        assertTrue(shadowOf(share).clickMenuItem(R.id.action_share_done));

        // Zoe is not a user, so she is reached by SMS to her number, while Bea is reached by the
        // push checked below.
        Intent sms = TestSupport.nextStarted(share, "the SMS composer");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+15550001111", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // Takes the link out of the body: the text after "! " up to the first whitespace. For a
        // body "...2 photos! L\n\nHere's..." this gives L.
        String link = body.split("! ")[1].split("\\s")[0];
        assertEquals("Check out my " + name + " album. It contains 2 photos! " + link
                + "\n\nHere's the code to view the album: " + code, body);
        // The link's params query parameter holds JSON whose shareCode equals the album's code.
        assertEquals(code, new JSONObject(Uri.parse(link).getQueryParameter("params")).getString("shareCode"));

        // the friend: access, a notification and a push
        JSONObject push = TestAlbums.pushAbout(album);
        assertEquals(friend.getObjectId(), push.getJSONArray("installations").getJSONObject(0).getString("user"));
        assertEquals("A friend has invited you to add photos or videos to a shared album named " + name,
                push.getJSONObject("data").getString("alert"));
        // The remote album record must list Bea both as a shared user and as a writer. The test
        // expects avAccessCodes to read 2 after this share.
        ParseObject remote = ParseQuery.getQuery("SphereEntity_test").get(album.getObjectId());
        assertEquals(friend.getObjectId(), ((ParseUser) remote.getList("sharedUsers").get(0)).getObjectId());
        assertEquals(friend.getObjectId(), ((ParseUser) remote.getList("usersWrite").get(0)).getObjectId());
        assertEquals(2, remote.getInt("avAccessCodes"));
        final ParseQuery<ParseObject> notification = ParseQuery.getQuery("Notification").whereEqualTo("userTo", friend)
                .whereEqualTo("sphere_id", album.getObjectId()).whereEqualTo("type", 6);
        // The notification row is written asynchronously, so the test polls for it instead of
        // reading it once.
        TestSupport.idleUntil("the friend's notification", () -> notification.count() == 1);

        // the contact, who isn't a user: an Invite carrying the album's token
        final ParseQuery<ParseObject> invites = ParseQuery.getQuery("Invite").whereEqualTo("user", owner)
                .whereEqualTo("contactRecordId", zoe);
        TestSupport.idleUntil("the invite", () -> invites.count() == 1);
        ParseObject invite = invites.getFirst();
        assertEquals("Zoe Contact", invite.getString("personName"));
        assertEquals("+15550001111", invite.getString("phoneNumber"));
        assertEquals(0, invite.getInt("state"));
        List<ParseObject> tokens = invite.getList("tokens");
        // The Invite's first token must be the same object as the album's token.
        assertEquals(album.getRemoteObject().getParseObject("token").getObjectId(), tokens.get(0).getObjectId());

        // the friend, with their own session, reads the album and marks the notification viewed;
        // as anyone who joins by the invite's link does, the friend marks the invite joined
        ParseUser.become(bea.sessionToken);
        // Runs under Bea's session, so reading the album, and the saves below that throw on
        // refusal, check that the share gave her access.
        assertEquals(name, ParseQuery.getQuery("SphereEntity_test").get(album.getObjectId()).getString("name"));
        ParseObject seen = notification.getFirst();
        seen.put("viewed", 1);
        seen.save();
        invite.put("state", 2);
        invite.save();
    }

    @Test
    public void numberFieldAsksAboutAddingThenOffersSms() throws Exception
    {
        String name = TestSupport.unique("Concert");
        SphereViewOpenglES20Activity view = TestAlbums.createUploadedView(name, 1).get();
        Sphere album = AppSingleton.getSingleton().getSphereDataObject();
        ShareSphereMainActivity main = openShare(view);
        EditText number = main.findViewById(R.id.share_sphere_main_phone_num);

        // an empty number asks nothing
        number.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // With the field empty, the send action must not open the question dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        number.setText("+15550003333");
        number.onEditorAction(EditorInfo.IME_ACTION_SEND);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow friends to add their photos and videos to this album?", shadowOf(ask).getMessage().toString());
        // Declining the question must still go on to the SMS composer.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        Intent sms = TestSupport.nextStarted(main, "the SMS composer");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+15550003333", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith("Here's the code to view the album: " + TestAlbums.shareCode(album)));
        final ParseQuery<ParseObject> invites = ParseQuery.getQuery("Invite").whereEqualTo("user", ParseUser.getCurrentUser())
                .whereEqualTo("phoneNumber", "+15550003333");
        // The invite for a typed number has no contact behind it, so its person name is "A
        // friend".
        TestSupport.idleUntil("the invite", () -> invites.count() == 1);
        assertEquals("A friend", invites.getFirst().getString("personName"));
        // After this single share the test expects the album's avAccessCodes to reach 1.
        TestSupport.idleUntil("the open invitation", () ->
                ParseQuery.getQuery("SphereEntity_test").get(album.getObjectId()).getInt("avAccessCodes") == 1);

        // the open invite is now among the favourites
        PhoneContacts.install();
        ShareActivity share = openContacts(main);
        final ListView favorites = share.findViewById(R.id.share_favorites_view);
        // No phone contacts are added this time, so the only favourite is the open invite made
        // above.
        TestSupport.idleUntil("the favourites", () -> favorites.getAdapter() != null && favorites.getAdapter().getCount() == 1);
        // The favourites tab is opened before its rows are populated and read.
        share.findViewById(R.id.share_favorites_button).performClick();
        shadowOf(favorites).populateItems();
        assertEquals("A friend", ((TextView) favorites.getChildAt(0).findViewById(R.id.share_contacts_list_item_person_name)).getText().toString());
        assertEquals("+15550003333", ((TextView) favorites.getChildAt(0).findViewById(R.id.share_contacts_list_item_phone_number)).getText().toString());
    }
}
