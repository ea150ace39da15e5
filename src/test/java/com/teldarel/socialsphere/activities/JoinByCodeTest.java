/*
 * Tests joining a shared album by its share code, from the intro screen's join field and from the
 * 3D view's side menu. Each test uploads an album as one user, switches to another user through
 * TestAlbums, and enters the code. It then checks the started activity, the album held in
 * AppSingleton, the local DAO copy, and the server's sharedUsers list and Friendship row. Wrong,
 * expired and empty codes are checked through toast text and through the progress bar or join
 * button visibility.
 */
package com.teldarel.socialsphere.activities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JoinByCodeTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    /**
     * Each call builds a fresh intro from a launcher intent and returns it after setup has run the
     * full lifecycle.
     */
    private static InitialActivity openIntro()
    {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(InitialActivity.class, launch).setup().get();
    }

    @Test
    public void codeOnIntroJoinsDownloadsAndOpensAlbum() throws Exception
    {
        String name = TestSupport.unique("Party");
        // The 2 here is checked later as the opened album's tile count.
        Sphere album = TestAlbums.createUploaded(name, 2);
        // The owner must be read before switchUser changes the current user; it is matched later
        // as user2 of the friendship.
        ParseUser owner = ParseUser.getCurrentUser();
        ParseUser joiner = TestAlbums.switchUser();

        final InitialActivity intro = openIntro();
        EditText field = intro.findViewById(R.id.initial_activity_join_txt);
        // The code is typed in lower case, so a successful join shows that case does not matter.
        // The join button is then taken as the second child of the field's parent.
        field.setText(TestAlbums.shareCode(album).toLowerCase());
        ((ViewGroup) field.getParent()).getChildAt(1).performClick();

        // The intro must end by starting the 3D view once the album is joined and downloaded.
        Intent next = TestSupport.nextStarted(intro, "the joined album's 3D view");
        assertEquals(SphereViewOpenglES20Activity.class.getName(), next.getComponent().getClassName());
        Sphere opened = AppSingleton.getSingleton().getSphereDataObject();
        assertEquals(album.getObjectId(), opened.getObjectId());
        assertEquals(2, opened.getNumOfTiles());
        // Looking the album up in the DAO by its server id shows it was stored locally under that
        // id, with its name.
        assertEquals(name, AppSingleton.getSingleton().getSphereDAO().getSphere(album.getObjectId()).getName());

        // The server copy is read directly; the joiner is expected as the first entry of
        // sharedUsers.
        ParseObject remote = ParseQuery.getQuery("SphereEntity_test").get(album.getObjectId());
        List<ParseUser> shared = remote.getList("sharedUsers");
        assertEquals(joiner.getObjectId(), shared.get(0).getObjectId());
        // The query fixes joiner as user1 and owner as user2, so a row stored the other way round
        // would not count. The wait needs exactly one row.
        final ParseQuery<ParseObject> friendship = ParseQuery.getQuery("Friendship")
                .whereEqualTo("user1", joiner).whereEqualTo("user2", owner);
        TestSupport.idleUntil("the friendship with the owner", () -> friendship.count() == 1);

        // now here, the album opens at once and the field takes codes again; gone from this
        // phone, it is downloaded straight away and the progress bar goes
        ((ViewGroup) field.getParent()).getChildAt(1).performClick();
        // A second tap with the same code, while the album is still local, must start an activity
        // again.
        TestSupport.nextStarted(intro, "the local album");
        // Clearing the local database makes the album unknown on this phone, so the next tap goes
        // through the download path. After that path the progress bar must be GONE.
        AppSingleton.getSingleton().getSphereDAO().getDBHelper().clearDatabase();
        ((ViewGroup) field.getParent()).getChildAt(1).performClick();
        TestSupport.nextStarted(intro, "the album downloaded again");
        assertEquals(View.GONE, intro.findViewById(R.id.download_progress_bar).getVisibility());
    }

    @Test
    public void wrongExpiredAndEmptyCodesOnIntro() throws Exception
    {
        // The current user is saved to the server before the album and token records below are
        // made.
        ParseUser.getCurrentUser().save();
        // an album gone from the server, whose code is still around
        ParseObject gone = new ParseObject("SphereEntity_test");
        gone.put("name", TestSupport.unique("Gone"));
        gone.save();
        ParseObject token = new ParseObject("Token");
        // The code comes from the genShareCode cloud function. The token ties it to an album that
        // is deleted right after, which leaves a code whose album no longer exists.
        String expired = ParseCloud.callFunction("genShareCode", new HashMap<String, Object>());
        token.put("shareCode", expired);
        token.put("sphere", gone);
        token.save();
        gone.delete();

        InitialActivity intro = openIntro();
        EditText field = intro.findViewById(R.id.initial_activity_join_txt);
        View join = ((ViewGroup) field.getParent()).getChildAt(1);
        final View progress = intro.findViewById(R.id.download_progress_bar);

        // an empty field does nothing
        join.performClick();
        // An empty field shows neither the progress bar nor any toast.
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());

        field.setText("WRONG01");
        // The keyboard's GO action acts like tapping join. The progress bar is visible at once,
        // before the server answers.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(View.VISIBLE, progress.getVisibility());
        TestSupport.idleUntil("the answer to a wrong code", () -> progress.getVisibility() == View.GONE);
        assertEquals("Provided code does not match. Please check it and try again", ShadowToast.getTextOfLatestToast());

        field.setText(expired);
        join.performClick();
        // The count of two covers the wrong-code toast and this one, so the wait ends only on a
        // new toast and not on the older one.
        TestSupport.idleUntil("the answer to an expired code", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("This code is no longer valid", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, progress.getVisibility());
        // Neither failed code started an activity.
        assertNull(shadowOf(intro).getNextStartedActivity());

        // an album gone before access is granted ends the join
        intro.isJoiningSphere = true;
        // giveAccessToSphere is called directly, with the deleted album and its token, to test the
        // grant step alone. isJoiningSphere is first set as a running join would set it. A third
        // toast marks the failure, and the flag must be cleared afterwards.
        intro.giveAccessToSphere(gone, token);
        TestSupport.idleUntil("the failed grant", () -> ShadowToast.shownToastCount() == 3);
        assertFalse(intro.isJoiningSphere);
    }

    @Test
    public void codeInSideMenuJoinsAlbum() throws Exception
    {
        Sphere album = TestAlbums.createUploaded(TestSupport.unique("Wedding"), 1);
        ParseUser joiner = TestAlbums.switchUser();
        // This album is made after switchUser, so the joiner owns it. Clearing the started
        // activities drops the starts made while building the view, so later waits see only the
        // join's start.
        final SphereViewOpenglES20Activity own = TestAlbums.createUploadedView(TestSupport.unique("Mine"), 1).get();
        shadowOf(own).clearNextStartedActivities();

        own.menuTapped(null);
        EditText field = own.findViewById(R.id.menu_join_code_txt);
        final View join = own.findViewById(R.id.menu_join_but);

        // an empty field is refused
        join.performClick();
        // In the menu an empty field gives a toast, unlike on the intro.
        assertEquals("Please enter join code", ShadowToast.getTextOfLatestToast());

        field.setText("WRONG01");
        // The menu field answers the DONE action. The join button is hidden while the request
        // runs, and its return to VISIBLE is what the wait uses as the sign of an answer.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idleUntil("the answer to a wrong code", () -> join.getVisibility() == View.VISIBLE);
        assertEquals("Provided code does not match. Please check it and try again", ShadowToast.getTextOfLatestToast());

        field.setText(TestAlbums.shareCode(album));
        join.performClick();
        Intent next = TestSupport.nextStarted(own, "the joined album's 3D view");
        assertEquals(SphereViewOpenglES20Activity.class.getName(), next.getComponent().getClassName());
        // The joined album must replace the joiner's own album as the one held in AppSingleton.
        assertEquals(album.getObjectId(), AppSingleton.getSingleton().getSphereDataObject().getObjectId());
        List<ParseUser> shared = ParseQuery.getQuery("SphereEntity_test").get(album.getObjectId()).getList("sharedUsers");
        assertEquals(joiner.getObjectId(), shared.get(0).getObjectId());

        // gone from this phone, the album is downloaded straight away and the button comes back
        AppSingleton.getSingleton().getSphereDAO().getDBHelper().clearDatabase();
        // As on the intro, the cleared database forces a download, and the join button must be
        // VISIBLE again afterwards.
        join.performClick();
        TestSupport.nextStarted(own, "the album downloaded again");
        assertEquals(View.VISIBLE, join.getVisibility());
    }
}
