/*
 * Walks an album's chat between the signed-in owner and another user, who acts through
 * TestSupport.OtherUser by writing Parse rows and updates directly. Those rows reach the app only
 * through its polling, so each step idles the looper until the UI or a server row reaches the
 * expected state. The test covers the unread badge, marking messages and pushes as viewed,
 * sending, the push to the other member and the check that a quick second message is not pushed
 * again. It also covers a poll made while an unsaved local message sits in the cache. The helpers
 * build the other user's messages, filter the recorded pushes, and read row texts and viewer ids.
 */
package com.teldarel.socialsphere.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseObject;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    @Test
    public void chatWithAFriendOfTheAlbum() throws Exception
    {
        // The controller is kept so reopen can restart the view after the other user has joined.
        ActivityController<SphereViewOpenglES20Activity> created = TestAlbums.createUploadedView(TestSupport.unique("Chat"), 1);
        Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
        String albumId = sphere.getObjectId();
        String name = sphere.getName();
        ParseObject album = ParseObject.createWithoutData("SphereEntity_test", albumId);
        String me = ParseUser.getCurrentUser().getObjectId();
        OtherUser bea = OtherUser.signUp("Bea", "Chats");
        bea.installApp();
        // The join uses the share code read from the album's remote token.
        bea.join(sphere.getRemoteObject().getParseObject("token").getString("shareCode"));
        // The view is reopened after the join, and every check below runs on this new instance.
        SphereViewOpenglES20Activity activity = TestAlbums.reopen(created).get();

        // Bea writes in the album's chat from her phone, which also records the owner's chat push:
        // the poll brings the message in and the badge counts it
        say(bea, albumId, "Hello from Bea");
        // The ACL lets anyone read the push row and lets the owner write it, which is what allows
        // the owner's app to set viewed to 1 further down.
        String beaPush = bea.create("ChatPushNotif", new JSONObject().put("sphere", OtherUser.pointer("SphereEntity_test", albumId))
                .put("sphere_name", name).put("userId", bea.objectId).put("userToId", me)
                .put("uf_fn", bea.firstName).put("uf_ln", bea.lastName)
                .put("ACL", new JSONObject().put("*", new JSONObject().put("read", true))
                        .put(me, new JSONObject().put("write", true)))).getString("objectId");
        TextView badge = (TextView) activity.findViewById(R.id.sphere_view_chat_notification_text);
        // Polled until the badge is visible; it then shows 1 for the one unread message.
        TestSupport.idleUntil("the unread badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());

        // opening the chat shows her message, marks it and its push read on the server, clears the badge
        activity.findViewById(R.id.sphere_view_tabbar_chat).performClick();
        TestSupport.idleUntil("the chat", () -> activity.findViewById(R.id.chat_scrollview_ll) != null);
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.chat_scrollview_ll);
        // The rows fill in after the chat view appears, so their count is awaited separately.
        TestSupport.idleUntil("the chat's messages", () -> rows.getChildCount() == 1);
        assertEquals("Hello from Bea", text(rows, 0));
        assertEquals(View.GONE, badge.getVisibility());
        ParseQuery<ParseObject> fromBea = ParseQuery.getQuery("ChatMsg").whereEqualTo("sphere", album)
                .whereEqualTo("sender", ParseObject.createWithoutData(ParseUser.class, bea.objectId));
        // Passes once the message's viewed list holds the owner's id; viewers turns the stored
        // pointers into ids.
        TestSupport.idleUntil("the message marked read", () -> viewers(fromBea.getFirst()).contains(me));
        TestSupport.idleUntil("her push marked read", () -> ParseQuery.getQuery("ChatPushNotif").get(beaPush).getInt("viewed") == 1);

        // an empty message is not sent; a typed one shows at once, is stored and pushed to her
        EditText field = (EditText) activity.findViewById(R.id.chat_text);
        // With the field empty, the click adds no row.
        activity.findViewById(R.id.chat_send_button).performClick();
        assertEquals(1, rows.getChildCount());
        field.setText("Hi Bea");
        activity.findViewById(R.id.chat_send_button).performClick();
        // There is no idle here: the new row and the cleared field are checked straight after the
        // click.
        assertEquals(2, rows.getChildCount());
        assertEquals("Hi Bea", text(rows, 1));
        assertEquals("", field.getText().toString());
        ParseQuery<ParseObject> fromMe = ParseQuery.getQuery("ChatMsg").whereEqualTo("sphere", album)
                .whereEqualTo("sender", ParseObject.createWithoutData(ParseUser.class, me));
        // The server copy is awaited separately, since the save runs after the row is shown.
        TestSupport.idleUntil("the sent message on the server", () -> fromMe.count() == 1);
        assertEquals("Hi Bea", fromMe.getFirst().getString("text"));
        // chatPushes keeps only this album's chat pushes, so exactly one is expected.
        TestSupport.idleUntil("the chat push to Bea", () -> chatPushes(albumId).size() == 1);
        JSONObject push = chatPushes(albumId).get(0);
        assertEquals("A friend posted a chat message on " + name + " album", push.getJSONObject("data").getString("alert"));
        // The push is addressed to installations whose user is the other member.
        assertEquals(bea.objectId, push.getJSONArray("installations").getJSONObject(0).getString("user"));
        ParseQuery<ParseObject> myPushes = ParseQuery.getQuery("ChatPushNotif").whereEqualTo("userId", me).whereEqualTo("sphere", album);
        TestSupport.idleUntil("the chat push recorded", () -> myPushes.count() == 1);
        assertEquals(bea.objectId, myPushes.getFirst().getString("userToId"));
        // her chat, on her phone, marks my message and my push to her read
        bea.update("ChatMsg", fromMe.getFirst().getObjectId(), new JSONObject().put("viewed",
                new JSONObject().put("__op", "AddUnique").put("objects", new JSONArray().put(bea.me()))));
        // Marks the owner's push row as viewed, as the owner's app did earlier for the push sent
        // to it.
        bea.update("ChatPushNotif", myPushes.getFirst().getObjectId(), new JSONObject().put("viewed", 1));

        // a second message within ten minutes is stored but not pushed again
        field.setText("Are you there?");
        activity.findViewById(R.id.chat_send_button).performClick();
        TestSupport.idleUntil("the second message on the server", () -> fromMe.count() == 2);
        // This is a fixed three-second wait, run through idleUntil so the looper keeps turning and
        // any late push is recorded before the counts are checked.
        long waited = System.currentTimeMillis() + 3000;
        TestSupport.idleUntil("a while", () -> System.currentTimeMillis() > waited);
        // Both the recorded pushes and the push rows are still one each after the second message.
        assertEquals(1, chatPushes(albumId).size());
        assertEquals(1, myPushes.count());

        // her answer arrives in the open chat, already read
        say(bea, albumId, "Welcome");
        // Four rows: her first message, the owner's two, and this answer.
        TestSupport.idleUntil("her answer", () -> rows.getChildCount() == 4);
        assertEquals("Welcome", text(rows, 3));
        // An answer that arrives while the chat is open does not raise the badge.
        assertEquals(View.GONE, badge.getVisibility());

        // a recent message of mine not saved yet does not hide her next one from the poll
        List<ParseObject> cached = AppSingleton.getSingleton().getSphereDataObject().getCachedChatMessages();
        ParseObject pending = new ParseObject("ChatMsg");
        pending.put("text", "Pending");
        pending.put("sender", ParseUser.getCurrentUser());
        // Inserted just before the last entry, so her "Welcome" stays last and the unsaved
        // message, which has no object id, sits behind it.
        cached.add(cached.size() - 1, pending);
        say(bea, albumId, "Still there?");
        TestSupport.idleUntil("her next answer", () -> {
            List<ParseObject> now = AppSingleton.getSingleton().getSphereDataObject().getCachedChatMessages();
            // Passes once the newest cached message is her new one, which means the poll moved
            // past the unsaved entry.
            return "Still there?".equals(now.get(now.size() - 1).getString("text"));
        });
    }

    /** A chat message from Bea's phone, as ChatManager.sendMessage writes it. */
    private static void say(OtherUser user, String albumId, String text) throws Exception
    {
        // viewed starts out holding only the sender, and the open read and write ACL lets the
        // owner's app add itself to viewed.
        user.create("ChatMsg", new JSONObject().put("text", text).put("sender", user.me())
                .put("sphere", OtherUser.pointer("SphereEntity_test", albumId))
                .put("viewed", new JSONArray().put(user.me()))
                .put("ACL", new JSONObject().put("*", new JSONObject().put("read", true).put("write", true))));
    }

    /** The chat pushes of the album that the backend handed to the push gateway. */
    private static List<JSONObject> chatPushes(String albumId) throws Exception
    {
        List<JSONObject> pushes = new ArrayList<>();
        for (JSONObject push : TestSupport.records("push")) {
            JSONObject data = push.getJSONObject("data");
            // A record is kept only if its data names this album under "s" and carries "t" equal
            // to 9; optString and optInt give an empty string or 0 for a missing key, so other
            // records drop out without an exception.
            if (albumId.equals(data.optString("s")) && data.optInt("t") == 9) {
                pushes.add(push);
            }
        }
        return pushes;
    }

    private static String text(LinearLayout rows, int index)
    {
        // Row text views have ids of the form index * 10 + 2, so row 1's text is id 12 and row 3's
        // is id 32.
        return ((TextView) rows.getChildAt(index).findViewById(index * 10 + 2)).getText().toString();
    }

    private static List<String> viewers(ParseObject message)
    {
        List<String> ids = new ArrayList<>();
        // viewed holds user pointers, and the object id of each one is collected.
        for (Object user : message.getList("viewed")) {
            ids.add(((ParseObject) user).getObjectId());
        }
        return ids;
    }
}
