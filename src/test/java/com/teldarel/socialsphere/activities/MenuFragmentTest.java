/*
 * Drives the 3D album view's side menu under Robolectric. One test uploads a two-picture album,
 * opens it, and walks the menu through opening, closing and each of its buttons, checking which
 * screen each starts or which fragment it adds. The slide is played out by idling the main looper
 * for a second after each toggle, and visibility is only read after that wait. Each started intent
 * is popped from Robolectric's queue as it is checked, so every button check reads only the screen
 * that button started.
 */
package com.teldarel.socialsphere.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseTestHelper;
import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.TestAlbums;
import com.teldarel.socialsphere.TestSupport;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The side menu of the 3D view; its account buttons are in MenuAccountTest. A phone tall enough
 * for the menu's list of latest albums to show a row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class MenuFragmentTest
{
    @After
    public void tearDown()
    {
        // Runs after every test, as JUnit's @After does even when the test fails, so each test
        // starts from ParseTestHelper's destroyed state.
        ParseTestHelper.destroy();
    }

    /** A tap on the menu button, and the time its slide takes. */
    private static void tapMenu(SphereViewOpenglES20Activity view)
    {
        TestSupport.viewWithText(view, "Menu").performClick();
        // Without this second of looper time, isShown would be read before the slide has run its
        // course.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String startedScreen(SphereViewOpenglES20Activity view)
    {
        // getNextStartedActivity pops the queued intent, so two calls read two different starts;
        // if nothing was started since the last pop it returns null and getComponent throws a
        // NullPointerException.
        return shadowOf(view).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void menuOpensClosesAndEachButtonReachesItsScreen() throws Exception
    {
        // The album has two pictures, yet the menu's counter below reads "1 Album", because it
        // counts albums rather than pictures.
        Sphere album = TestAlbums.createUploaded(TestSupport.unique("Menu"), 2);
        SphereViewOpenglES20Activity view = TestAlbums.open(album).get();
        View panel = view.findViewById(R.id.menu_parent);

        // opens and closes, with the menu button again or with Close
        assertFalse(panel.isShown());
        tapMenu(view);
        assertTrue(panel.isShown());
        assertEquals("1 Album", ((TextView) view.findViewById(R.id.menu_num_albums)).getText().toString());
        tapMenu(view);
        assertFalse(panel.isShown());
        tapMenu(view);
        // Close shuts the menu just as the menu button does, after the same one-second wait.
        view.findViewById(R.id.menu_close_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(panel.isShown());

        tapMenu(view);
        view.findViewById(R.id.menu_view_albums_but).performClick();
        assertEquals(SphereListActivity.class.getName(), startedScreen(view));
        // The panel hides as soon as the album list screen is started.
        assertFalse(panel.isShown());

        tapMenu(view);
        view.findViewById(R.id.menu_alerts_button).performClick();
        assertEquals(NotificationsActivity.class.getName(), startedScreen(view));

        tapMenu(view);
        ListView latest = view.findViewById(R.id.menu_lastest_albums_listview);
        // The first row of the latest-albums list is the album just uploaded; the tall h720dp
        // screen is what lets that row be laid out, otherwise getChildAt(0) would be null.
        assertEquals(album.getName(), ((TextView) latest.getChildAt(0).findViewById(R.id.menu_spheres_list_view_name)).getText().toString());
        latest.getChildAt(0).performClick();
        assertEquals(SphereViewOpenglES20Activity.class.getName(), startedScreen(view));
        // Tapping the row makes the singleton's current album the tapped one before the 3D view is
        // started.
        assertEquals(album.getObjectId(), AppSingleton.getSingleton().getSphereDataObject().getObjectId());
        // hideImmediately closes the menu without its slide, so the next tapMenu opens it rather
        // than closing it.
        view.getMenu().hideImmediately();

        tapMenu(view);
        view.findViewById(R.id.menu_chats_but).performClick();
        // Chat is added through the platform fragment manager, and its transaction is committed
        // here so findFragmentById can see it.
        view.getFragmentManager().executePendingTransactions();
        assertTrue(view.getFragmentManager().findFragmentById(R.id.sphere_view_chat_parent) instanceof ChatFragment);
        assertFalse(panel.isShown());
        // Back leaves the chat before the menu is used again.
        view.onBackPressed();

        tapMenu(view);
        view.findViewById(R.id.menu_tutorial_button).performClick();
        // The tutorial goes through the support fragment manager, unlike the chat above, so that
        // is the manager that must run its pending transaction.
        view.getSupportFragmentManager().executePendingTransactions();
        assertTrue(view.getSupportFragmentManager().findFragmentById(R.id.graphics_frameLayout1) instanceof TutorialFragment);

        // join: a code is needed; the album's own code opens it
        view.findViewById(R.id.menu_join_but).performClick();
        // With no code typed, Join only shows a toast and starts nothing.
        assertEquals("Please enter join code", ShadowToast.getTextOfLatestToast());
        String code = TestAlbums.shareCode(album);
        ((EditText) view.findViewById(R.id.menu_join_code_txt)).setText(code.toLowerCase());
        // The code is typed in lower case and still opens the album.
        view.findViewById(R.id.menu_join_but).performClick();
        Intent next = TestSupport.nextStarted(view, "the album opened by its code");
        assertEquals(SphereViewOpenglES20Activity.class.getName(), next.getComponent().getClassName());
        // The Join button is visible again once the join has been handled.
        assertEquals(View.VISIBLE, view.findViewById(R.id.menu_join_but).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(panel.isShown());
    }
}
