/*
 * Robolectric tests of the vendor page that the fullscreen photo view shows for a tile of a vendor
 * album. Every test first calls openVendorTile, which builds a three-tile uploaded album on the
 * Parse test backend and writes vendor fields on two tiles. It then logs out, clears the local
 * albums and joins the album by its share code through InitialActivity and the 3D view, which
 * leaves the fullscreen activity in the activity field. The tests click through that page and
 * check views, toasts, started intents and server objects, polling with TestSupport.idleUntil
 * wherever a save runs in the background. The helpers find, ids and notes read the SMS and mail
 * records and the Parse data those checks need.
 */
package com.teldarel.socialsphere.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.share.widget.LikeView;
import com.parse.ParseQuery;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.TestAlbums;
import com.teldarel.socialsphere.TestSupport;
import com.teldarel.socialsphere.Tile;
import com.teldarel.socialsphere.VendorManager;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VendorViewFragmentTest
{
    /**
     * Set only by openVendorTile, so each test must call that first, before text or any
     * findViewById on it.
     */
    private NewSphereFullscreenPhotoViewActivity activity;

    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    /**
     * A vendor's album: made by the vendor on their phone, then marked by the back office (the
     * album's vendor flag; vendor fields on the first tile, and on the second one without a contact
     * number; the third is a plain picture); another user (the bride) joins it by its share code on
     * a phone that doesn't have it and opens the first tile in the fullscreen view.
     */
    private void openVendorTile(String vendorSphereCode) throws Exception
    {
        // Tile 0 gets every vendor field, tile 1 gets a partial set with an empty contact, and
        // tile 2 is left plain; later tests reach them by these indexes or ViewPager positions.
        Sphere made = TestAlbums.createUploaded(TestSupport.unique("Vendor"), 3);
        ParseObject album = made.getRemoteObject();
        // The vendor flag is stored as the integer 1, not a boolean, and saved before the tile
        // changes.
        album.put("isVendor", 1);
        album.save();
        ParseObject tile = made.getTileAtIndex(0).getRemoteObject();
        tile.put("vendorName", "Rose Flowers");
        tile.put("vendorCategory", "Florist");
        tile.put("vendorDescription", "Bouquets for every wedding");
        tile.put("vendorSpecialOffer", "10% off in June");
        tile.put("vendorBusinessInfo", "12 Garden Street");
        tile.put("vendorContact", "15550001111");
        tile.put("vendorEmail", "rose@flowers.example");
        tile.put("vendorFacebook", "123456789");
        tile.put("vendorCode", "ROSE");
        tile.put("customShareMsg", "Flowers by Rose!");
        // Only openVendorAlbumJoinsItByCode passes a code; with null the field is absent, so the
        // open-vendor button stays hidden, as vendorTileShowsVendorPageWithTabs checks.
        if (vendorSphereCode != null) {
            tile.put("vendorSphereId", vendorSphereCode);
        }
        tile.save();
        ParseObject other = made.getTileAtIndex(1).getRemoteObject();
        other.put("vendorName", "Lily Cakes");
        // An empty contact rather than a missing one, so the request-call path has to fall back to
        // mail for this tile.
        other.put("vendorContact", "");
        other.put("vendorEmail", "lily@cakes.example");
        other.save();
        // The share code lives on the pointed-to token object, which may not be fetched yet, hence
        // fetchIfNeeded before reading it.
        String code = album.getParseObject("token").fetchIfNeeded().getString("shareCode");

        // the bride's phone: none of the vendor's albums, another user
        for (Sphere sphere : AppSingleton.getSingleton().getSphereDAO().getAllSpheres()) {
            AppSingleton.getSingleton().getSphereDAO().deleteWithDependencies(sphere);
        }
        // Logging out makes InitialActivity start with a new user, and its object id is awaited
        // before joining so later checks can compare against it.
        ParseUser.logOut();

        final InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        TestSupport.idleUntil("the bride's user", () -> ParseUser.getCurrentUser().getObjectId() != null);
        EditText join = (EditText) initial.findViewById(R.id.initial_activity_join_txt);
        // The code is lower-cased on purpose, so the join has to match it regardless of case.
        join.setText(code.toLowerCase());
        // Fires the keyboard Go action, the same route as pressing Go, and the join then starts
        // the 3D view with the intent read next.
        join.onEditorAction(EditorInfo.IME_ACTION_GO);
        Intent next = TestSupport.nextStarted(initial, "the vendor's album");
        SphereViewOpenglES20Activity view3d = Robolectric.buildActivity(SphereViewOpenglES20Activity.class, next).setup().get();
        final Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
        // The vendor fields reach the tile only with the server data, so the fullscreen view is
        // opened after that load.
        TestSupport.idleUntil("the album's server data", sphere::isRemoteDataLoaded);

        view3d.openFullscreenPhoto(0);
        // openFullscreenPhoto(0) only starts an intent; building the activity from it is what puts
        // the first tile on screen.
        Intent fullscreen = shadowOf(view3d).getNextStartedActivity();
        activity = Robolectric.buildActivity(NewSphereFullscreenPhotoViewActivity.class, fullscreen).setup().get();
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void vendorTileShowsVendorPageWithTabs() throws Exception
    {
        openVendorTile(null);

        assertTrue(activity.findViewById(R.id.fullscreen_vendor_view_container).isShown());
        // The header label holds the vendor name and the category on two lines, joined by a
        // newline.
        assertEquals("Rose Flowers\nFlorist", text(R.id.vendor_view_info));
        assertEquals("Rose Flowers", text(R.id.vendor_view_learn_name));
        assertEquals("Bouquets for every wedding", text(R.id.vendor_view_learn_desc));
        assertEquals("10% off in June", text(R.id.vendor_view_learn_special_offer));
        assertEquals("12 Garden Street", text(R.id.vendor_view_learn_business_info));
        assertTrue(activity.findViewById(R.id.vendor_view_tab_learn).isShown());
        // Hidden because no vendorSphereId was set for this tile.
        assertFalse(activity.findViewById(R.id.vendor_view_learn_open_vendor_but).isShown());

        // Each row pairs a tab button with the page it should reveal; learn comes last so the loop
        // ends on the page that was open at the start.
        int[][] tabs = {
                {R.id.vendor_view_button_connect, R.id.vendor_view_tab_connect},
                {R.id.vendor_view_button_share, R.id.vendor_view_tab_share},
                {R.id.vendor_view_button_notes, R.id.vendor_view_tab_my_notes},
                {R.id.vendor_view_button_learn, R.id.vendor_view_tab_learn}};
        int[] all = {R.id.vendor_view_tab_learn, R.id.vendor_view_tab_connect, R.id.vendor_view_tab_share, R.id.vendor_view_tab_my_notes};
        for (int[] tab : tabs) {
            activity.findViewById(tab[0]).performClick();
            for (int page : all) {
                // After each click exactly one of the four pages is visible, the one paired with
                // the clicked button.
                assertEquals(page == tab[1], activity.findViewById(page).getVisibility() == View.VISIBLE);
            }
        }

        // a voice note of another user on the vendor's tile is not taken into the bride's
        Tile tile = activity.getSphere().getTileAtIndex(0);
        // The note belongs to the tile owner, not the current user, so after syncNewAttachments
        // the tile's attachment list must stay null or empty.
        ParseObject note = new ParseObject("TileAttachment_test");
        note.put("userId", tile.getOwnerID());
        note.save();
        tile.getRemoteObject().add("attachments", note);
        tile.syncNewAttachments();
        assertTrue(tile.getAttachments() == null || tile.getAttachments().isEmpty());
    }

    @Test
    public void callButtonDialsVendor() throws Exception
    {
        openVendorTile(null);

        // The call button starts a dial intent with the tile's vendorContact after a tel: scheme,
        // with no plus sign added.
        activity.findViewById(R.id.vendor_view_learn_tap_to_call).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:15550001111", dial.getDataString());
    }

    @Test
    public void requestCallAsksPhoneThenTellsVendor() throws Exception
    {
        openVendorTile(null);
        // The unique suffix lets find pick this run's SMS and mail records by substring.
        String phone = "555" + TestSupport.unique("");

        activity.findViewById(R.id.vendor_view_learn_request_call).performClick();
        // The dialog fragment is added asynchronously under the tag user_phone, so it is polled
        // for before its view is used.
        TestSupport.idleUntil("the phone dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("user_phone") != null);
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("user_phone").getView();
        // OK with both fields empty keeps the dialog open and shows the name error.
        dialog.findViewById(R.id.dialog_vendor_user_phone_ok_but).performClick();
        assertTrue(dialog.findViewById(R.id.dialog_vendor_user_name_error).isShown());
        ((EditText) dialog.findViewById(R.id.dialog_vendor_user_phone_name_edit_text)).setText("Anna Maria Bride");
        ((EditText) dialog.findViewById(R.id.dialog_vendor_user_phone_edit_text)).setText(phone);
        dialog.findViewById(R.id.dialog_vendor_user_phone_ok_but).performClick();

        // The success toast is shown at once, while the SMS, the mail and the user save carry on
        // in the background.
        assertEquals("Request sent with success!", ShadowToast.getTextOfLatestToast());
        TestSupport.idleUntil("the SMS and mail to the vendor", () -> find("sms", "body", phone) != null && find("mail", "text", phone) != null);
        // The SMS goes to the contact number with a plus sign prepended; the mail goes to the
        // first address in the to array.
        assertEquals("+15550001111", find("sms", "body", phone).getString("to"));
        assertEquals("rose@flowers.example", find("mail", "text", phone).getJSONArray("to").getString(0));
        // the user is saved in the background, and may land after the SMS and the mail
        final String myId = ParseUser.getCurrentUser().getObjectId();
        // The user save can finish after the SMS and mail, so the server copy is polled until its
        // cellNumber matches.
        TestSupport.idleUntil("the user's number", () -> phone.equals(ParseUser.getQuery().get(myId).getString("cellNumber")));
        ParseUser me = ParseUser.getQuery().get(myId);
        // The full name is split at its first space: the first word goes to firstName and the
        // other two words to lastName.
        assertEquals("Anna", me.getString("firstName"));
        assertEquals("Maria Bride", me.getString("lastName"));
        assertEquals(phone, me.getString("cellNumber"));

        // a vendor without a contact number: the request still goes by mail
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("Lily Cakes", text(R.id.vendor_view_learn_name));
        activity.findViewById(R.id.vendor_view_learn_request_call).performClick();
        assertEquals("Request sent with success!", ShadowToast.getTextOfLatestToast());
        // The mail to the second vendor carries the number saved earlier, so both pairs must match
        // in one record.
        TestSupport.idleUntil("the mail to the vendor", () -> find("mail", "to", "lily@cakes.example", "text", phone) != null);
    }

    @Test
    public void textChatRelaysMessageAndShowsReplies() throws Exception
    {
        openVendorTile(null);
        // A pool number with public read and write access, which sending the text claims for the
        // user; its unique phone number keeps records of separate runs apart.
        ParseObject number = new ParseObject("TwilioNumber");
        number.put("phoneNumber", "+1777" + TestSupport.unique(""));
        // a number of the pool, which any user may claim
        ParseACL pool = new ParseACL();
        pool.setPublicReadAccess(true);
        pool.setPublicWriteAccess(true);
        number.setACL(pool);
        number.save();
        String text = TestSupport.unique("Are you free on Saturday? ");

        activity.findViewById(R.id.vendor_view_button_connect).performClick();
        ((EditText) activity.findViewById(R.id.vendor_view_connect_text_edit)).setText(text);
        activity.findViewById(R.id.vendor_view_connect_send_text_button).performClick();

        // The SMS is sent from the claimed pool number, which is checked against the user and the
        // number object below.
        TestSupport.idleUntil("the SMS to the vendor", () -> find("sms", "body", text) != null);
        JSONObject sms = find("sms", "body", text);
        assertEquals("+15550001111", sms.getString("to"));
        // the number and the user are saved in the background, and may land after the SMS
        final String myId = ParseUser.getCurrentUser().getObjectId();
        // Both the user's twilioNumber and the number's assignedUser are saved in the background,
        // so the loop waits for both before checking them.
        TestSupport.idleUntil("the user's number and the number's user", () ->
                ParseUser.getQuery().get(myId).getString("twilioNumber") != null
                && ParseQuery.getQuery("TwilioNumber").whereEqualTo("phoneNumber", sms.getString("from")).getFirst().getParseObject("assignedUser") != null);
        ParseUser me = ParseUser.getQuery().get(myId);
        assertEquals(me.getString("twilioNumber"), sms.getString("from"));
        ParseObject assigned = ParseQuery.getQuery("TwilioNumber").whereEqualTo("phoneNumber", sms.getString("from")).getFirst();
        assertEquals(me.getObjectId(), assigned.getParseObject("assignedUser").getObjectId());
        // The stored VendorChatMsg points to the current user as sender, the tile owner as
        // receiver and the tile itself.
        ParseObject sent = ParseQuery.getQuery("VendorChatMsg").whereEqualTo("text", text).getFirst();
        Tile tile = activity.getSphere().getTileAtIndex(0);
        assertEquals(me.getObjectId(), sent.getParseObject("sender").getObjectId());
        assertEquals(tile.getOwnerID(), sent.getParseObject("receiver").getObjectId());
        assertEquals(tile.getObjectId(), sent.getParseObject("tile").getObjectId());
        // a vendor with no contact number at all: the message is still stored
        Tile noNumber = activity.getSphere().getTileAtIndex(1);
        // Clearing the contact on the local tile and calling VendorManager.sendMessage directly
        // must still store exactly one message.
        noNumber.setVendorContact(null);
        String plain = TestSupport.unique("Do you deliver? ");
        VendorManager.sendMessage(plain, noNumber);
        TestSupport.idleUntil("the message", () -> ParseQuery.getQuery("VendorChatMsg").whereEqualTo("text", plain).count() == 1);

        // the vendor's reply, stored on the server, appears with a refresh, also after one on a plain picture
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // A wall-clock deadline; the poll lets real time pass while the plain third tile is
        // current before the page moves back to the first.
        long until = System.currentTimeMillis() + 3500;
        TestSupport.idleUntil("a refresh on the plain picture", () -> System.currentTimeMillis() > until);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
        // The reply uses pointers built from ids, with the tile owner as sender and the current
        // user as receiver, so no fetch is needed.
        ParseObject reply = new ParseObject("VendorChatMsg");
        reply.put("text", "Yes, we are!");
        reply.put("sender", ParseUser.createWithoutData(ParseUser.class, tile.getOwnerID()));
        reply.put("receiver", me);
        reply.put("tile", ParseObject.createWithoutData("TileEntity_test", tile.getObjectId()));
        reply.save();
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.vendor_view_connect_texts_container);
        // Only the first tile's two messages appear, the sent text first and the reply second; the
        // message stored for the second tile is not in this list.
        TestSupport.idleUntil("the reply on screen", () -> list.getChildCount() == 2);
        // Each chat row is a ViewGroup whose first child is the text view.
        assertEquals(text, ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("Yes, we are!", ((TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).getText().toString());
    }

    @Test
    public void openVendorAlbumJoinsItByCode() throws Exception
    {
        // A separate one-tile album whose share code is put on the vendor tile as vendorSphereId.
        Sphere vendorsAlbum = TestAlbums.createUploaded(TestSupport.unique("VendorOwn"), 1);
        String code = vendorsAlbum.getRemoteObject().getParseObject("token").fetchIfNeeded().getString("shareCode");
        openVendorTile(code);

        assertTrue(activity.findViewById(R.id.vendor_view_learn_open_vendor_but).isShown());
        activity.findViewById(R.id.vendor_view_learn_open_vendor_but).performClick();
        Intent next = TestSupport.nextStarted(activity, "the vendor's own album");
        assertEquals(SphereViewOpenglES20Activity.class.getName(), next.getComponent().getClassName());
        // The open-vendor button switches the singleton's current album to the vendor's own one.
        assertEquals(vendorsAlbum.getObjectId(), AppSingleton.getSingleton().getSphereDataObject().getObjectId());
        ParseObject remote = ParseQuery.getQuery("SphereEntity_test").get(vendorsAlbum.getObjectId());
        // Joining also adds the current user to the album's sharedUsers list on the server.
        assertTrue(ids(remote.getList("sharedUsers")).contains(ParseUser.getCurrentUser().getObjectId()));
    }

    @Test
    public void treasureCodeIsCheckedAndRecorded() throws Exception
    {
        openVendorTile(null);
        EditText code = (EditText) activity.findViewById(R.id.vendor_view_info_treasure_code);
        assertTrue(code.isShown());

        // A code that differs from the tile's vendorCode gives the mismatch toast at once, with no
        // wait.
        code.setText("tulip");
        activity.findViewById(R.id.vendor_view_info_treasure_submit_but).performClick();
        assertEquals("Sorry, code does not match", ShadowToast.getTextOfLatestToast());

        // The tile holds the code in upper case, so the match ignores case.
        code.setText("rose");
        activity.findViewById(R.id.vendor_view_info_treasure_submit_but).performClick();
        // The success answer comes back asynchronously, so the poll waits for a toast mentioning
        // codes.
        TestSupport.idleUntil("the answer", () -> ShadowToast.getTextOfLatestToast().contains("codes"));
        assertEquals("You have successfully sent all codes!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.vendor_view_info_treasure_code_already_sent_container).isShown());
        ParseObject tile = ParseQuery.getQuery("TileEntity_test").get(activity.getSphere().getTileAtIndex(0).getObjectId());
        // The tile's submitted-users list holds exactly one entry, the current user's id.
        assertEquals(Arrays.asList(ParseUser.getCurrentUser().getObjectId()), tile.getList("vendorCodeUsersSubmitted"));
    }

    @Test
    public void shareTabHandsShareMessageToAppsAndPostsComments() throws Exception
    {
        openVendorTile(null);
        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.composer.ComposerTwitterActivity");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(twitter);
        pm.addIntentFilterForActivity(twitter, new IntentFilter(Intent.ACTION_SEND, "image/*"));
        activity.findViewById(R.id.vendor_view_button_share).performClick();

        // The first share button starts a plain ACTION_SEND whose text is the tile's
        // customShareMsg and whose stream points to a non-empty image file.
        activity.findViewById(R.id.vendor_view_share_fb_but).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Flowers by Rose!", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        activity.findViewById(R.id.vendor_view_share_instagram_but).performClick();
        assertEquals("Flowers by Rose!", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.vendor_view_share_twitter_but).performClick();
        share = shadowOf(activity).getNextStartedActivity();
        // The third button targets the registered component explicitly, carrying the same text.
        assertEquals(twitter, share.getComponent());
        assertEquals("Flowers by Rose!", share.getStringExtra(Intent.EXTRA_TEXT));

        String comment = TestSupport.unique("Lovely roses ");
        ((EditText) activity.findViewById(R.id.vendor_view_share_comment_edit_text)).setText(comment);
        activity.findViewById(R.id.vendor_view_share_send_comment_but).performClick();
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.vendor_view_share_comments_container);
        // The comment row is appended to the end of the list at once, before the server save
        // completes.
        assertEquals(comment, ((TextView) ((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildAt(0)).getText().toString());
        String tileId = activity.getSphere().getTileAtIndex(0).getObjectId();
        // include loads the comment objects with the tile, so the first entry's text can be read
        // while polling.
        TestSupport.idleUntil("the comment on the tile", () -> {
            ParseObject tile = ParseQuery.getQuery("TileEntity_test").include("tileComments").get(tileId);
            return tile.getList("tileComments") != null
                    && ((ParseObject) tile.getList("tileComments").get(0)).getString("text").equals(comment);
        });
    }

    @Test
    public void notesAreSavedAndLoadedForUserAndTile() throws Exception
    {
        openVendorTile(null);
        // The intent is kept so a second activity can later be built for the same tile.
        Intent fullscreen = activity.getIntent();
        String tileId = activity.getSphere().getTileAtIndex(0).getObjectId();
        activity.findViewById(R.id.vendor_view_button_notes).performClick();

        ((EditText) activity.findViewById(R.id.vendor_view_notes_edit_text)).setText("Call back on Monday");
        activity.findViewById(R.id.vendor_view_notes_save_but).performClick();
        // Saving creates one VendorUserNotes object for this user and tile.
        TestSupport.idleUntil("the note", () -> notes(tileId).size() == 1);
        assertEquals("Call back on Monday", notes(tileId).get(0).getString("notesContent"));
        ((EditText) activity.findViewById(R.id.vendor_view_notes_edit_text)).setText("Call back on Tuesday");
        activity.findViewById(R.id.vendor_view_notes_save_but).performClick();
        TestSupport.idleUntil("the note changed", () -> "Call back on Tuesday".equals(notes(tileId).get(0).getString("notesContent")));
        // A second save updates that same object, so the count stays at one.
        assertEquals(1, notes(tileId).size());

        // A fresh activity from the same intent loads the saved note into its edit field.
        NewSphereFullscreenPhotoViewActivity again = Robolectric.buildActivity(NewSphereFullscreenPhotoViewActivity.class, fullscreen).setup().get();
        EditText notes = (EditText) again.findViewById(R.id.vendor_view_notes_edit_text);
        TestSupport.idleUntil("the note loaded", () -> notes.getText().toString().equals("Call back on Tuesday"));
    }

    @Test
    public void heartLikesAndUnlikesAndFacebookLikeShowsVendorPage() throws Exception
    {
        openVendorTile(null);
        String tileId = activity.getSphere().getTileAtIndex(0).getObjectId();
        String me = ParseUser.getCurrentUser().getObjectId();
        // Picks the PhotoFragment whose index argument is 0; get throws if no such fragment is
        // attached.
        NewSphereFullscreenPhotoViewActivity.PhotoFragment page = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NewSphereFullscreenPhotoViewActivity.PhotoFragment && f.getArguments().getInt("index") == 0)
                .map(f -> (NewSphereFullscreenPhotoViewActivity.PhotoFragment) f).findFirst().get();

        LikeView facebook = (LikeView) page.getView().findViewById(R.id.vendorFBLikeButton);
        assertTrue(facebook.isShown());
        // The like widget's private fields are read by reflection: its object id is the tile's
        // vendorFacebook value and its type is a page.
        assertEquals("123456789", ReflectionHelpers.getField(facebook, "objectId"));
        assertEquals(LikeView.ObjectType.PAGE, ReflectionHelpers.getField(facebook, "objectType"));

        View heart = page.getView().findViewById(R.id.vendorLikeButton);
        assertTrue(heart.isShown());
        // The first click adds the current user to the tile's tileLikes and the second removes it;
        // both saves are polled for.
        heart.performClick();
        TestSupport.idleUntil("the like", () -> ids(ParseQuery.getQuery("TileEntity_test").get(tileId).getList("tileLikes")).contains(me));
        heart.performClick();
        TestSupport.idleUntil("the unlike", () -> !ids(ParseQuery.getQuery("TileEntity_test").get(tileId).getList("tileLikes")).contains(me));
    }

    private List<ParseObject> notes(String tileId) throws Exception
    {
        // Matches notes by the current user and a pointer to the tile built from its id.
        return ParseQuery.getQuery("VendorUserNotes").whereEqualTo("user", ParseUser.getCurrentUser())
                .whereEqualTo("vendorTile", ParseObject.createWithoutData("TileEntity_test", tileId)).find();
    }

    /**
     * A null list gives an empty result; every element must be a ParseObject or the cast fails.
     */
    private static List<String> ids(List<Object> objects)
    {
        List<String> ids = new ArrayList<>();
        if (objects != null) {
            for (Object object : objects) {
                ids.add(((ParseObject) object).getObjectId());
            }
        }
        return ids;
    }

    /** The latest record of the stand-in whose fields contain the given values. */
    private static JSONObject find(String kind, String... fieldsAndValues) throws Exception
    {
        List<JSONObject> records = TestSupport.records(kind);
        // Scans from the end so the newest matching record wins, or null when none matches.
        for (int i = records.size() - 1; i >= 0; i--) {
            boolean all = true;
            for (int f = 0; f < fieldsAndValues.length; f += 2) {
                all &= records.get(i).optString(fieldsAndValues[f]).contains(fieldsAndValues[f + 1]);
            }
            if (all) {
                return records.get(i);
            }
        }
        return null;
    }
}
