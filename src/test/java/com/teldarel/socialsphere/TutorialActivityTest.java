/*
 * Drives the first-use tips through an album view built by TestAlbums. The first tap on Info
 * starts TutorialActivity for a result, and the info screen opens only after that result is fed
 * back; a second tap goes straight to the info screen. The chat part closes the chat, reopens it
 * from the menu, and checks that Back on the tip still lets the chat show. The teardown resets the
 * Parse test helper so no backend state carries into the next test.
 */
package com.teldarel.socialsphere;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseTestHelper;
import com.teldarel.socialsphere.activities.SphereInfoActivity;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest
{
    @After
    public void tearDown()
    {
        // Resets the Parse state the test helper set up, so each test starts from a fresh backend.
        ParseTestHelper.destroy();
    }

    @Test
    public void firstUseShowsTheTipThenGoesOn() throws Exception
    {
        SphereViewOpenglES20Activity view = TestAlbums.createUploadedView(TestSupport.unique("Tips"), 1).get();

        // first tap on Info: its tip, and once it is tapped away the info screen opens
        view.findViewById(R.id.sphere_view_tabbar_info).performClick();
        // The tip is started for a result, and its request code is what lets the view recognise
        // the answer when receiveResult delivers it.
        ShadowActivity.IntentForResult tipRequest = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), tipRequest.intent.getComponent().getClassName());
        assertEquals(TutorialManager.REQ_SHOW_TUTORIAL, tipRequest.requestCode);
        // The same start is also recorded in the plain started-activity queue, so it is drained
        // here. The null check that follows shows that nothing else, in particular the info
        // screen, has been started while the tip is up.
        shadowOf(view).getNextStartedActivity();
        assertNull(shadowOf(view).getNextStartedActivity());
        // The tip is built from the exact intent the view sent, so it reads the extras the app
        // passed.
        TutorialActivity tip = Robolectric.buildActivity(TutorialActivity.class, tipRequest.intent).setup().get();
        TextView message = (TextView) tip.findViewById(R.id.tutorial_message);
        assertEquals(view.getString(R.string.tutorial_info), message.getText().toString());
        // Tapping the message dismisses the tip, and it must already be finishing before its
        // result is handed back.
        message.performClick();
        assertTrue(tip.isFinishing());
        // Activities built separately do not pass results to each other here, so the tip's result
        // code and data are delivered to the view by hand.
        shadowOf(view).receiveResult(tipRequest.intent, shadowOf(tip).getResultCode(), shadowOf(tip).getResultIntent());
        assertEquals(SphereInfoActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());

        // the second tap goes straight to it
        view.findViewById(R.id.sphere_view_tabbar_info).performClick();
        assertEquals(SphereInfoActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());

        // the chat's tip comes when the chat is opened again (here from the side menu); Back on it
        // goes on to the chat
        view.findViewById(R.id.sphere_view_tabbar_chat).performClick();
        // The chat is attached asynchronously, so the main looper keeps running until its back
        // button exists.
        TestSupport.idleUntil("the chat", () -> view.findViewById(R.id.chat_back_button) != null);
        View chat = view.findViewById(R.id.chat_root_view);
        view.findViewById(R.id.chat_back_button).performClick();
        assertEquals(View.GONE, chat.getVisibility());
        ((ViewGroup) view.findViewById(R.id.sphere_view_tabbar)).getChildAt(0).performClick();
        view.findViewById(R.id.menu_chats_but).performClick();
        // Here the tip is checked only through its "message" extra, without building the activity
        // first.
        Intent chatTip = shadowOf(view).getNextStartedActivity();
        assertEquals(view.getString(R.string.tutorial_chat), chatTip.getStringExtra("message"));
        assertEquals(View.GONE, chat.getVisibility());
        tip = Robolectric.buildActivity(TutorialActivity.class, chatTip).setup().get();
        // Back must finish with RESULT_OK rather than a cancel, so the view treats it like a tap
        // and shows the chat.
        tip.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(tip).getResultCode());
        shadowOf(view).receiveResult(chatTip, shadowOf(tip).getResultCode(), shadowOf(tip).getResultIntent());
        assertEquals(View.VISIBLE, chat.getVisibility());
    }
}
