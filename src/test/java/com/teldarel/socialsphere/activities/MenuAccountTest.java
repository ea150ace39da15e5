/*
 * Tests the side menu of the 3D album view: signing out behind a confirmation dialog, opening and
 * saving the profile, and the sign-in path for an anonymous user. Each test first makes an account
 * through TestSupport.newAccount. openMenuOverAnAlbum then makes a local album and launches the
 * intro, which goes straight into the 3D view, where the menu is opened. The sign-out test checks
 * the client state, the restarted intro and the server session. The profile test checks how a full
 * name is split into first and last names.
 */
package com.teldarel.socialsphere.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.TestSupport;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu's account jobs (log out, profile), from the 3D view of a local album. */
@RunWith(RobolectricTestRunner.class)
public class MenuAccountTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    /** Starts the app with one local album: it opens in the 3D view, whose menu is then opened. */
    private static SphereViewOpenglES20Activity openMenuOverAnAlbum()
    {
        // The album is made before launch so that the intro finds a local album and starts the 3D
        // view.
        Sphere.createNewSphere(TestSupport.unique("Walk "), "", 3, 0, null);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        InitialActivity intro = Robolectric.buildActivity(InitialActivity.class, launch).setup().get();
        // No wait is needed: the intro starts the view during its setup.
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(SphereViewOpenglES20Activity.class.getName(), next.getComponent().getClassName());
        SphereViewOpenglES20Activity view = Robolectric.buildActivity(SphereViewOpenglES20Activity.class, next).setup().get();
        final Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();
        // When the album has no owner, the upload wait is skipped.
        if (sphere.getOwner() != null) {
            // the view uploads the album, ending with a save of its owner's album count: a sign-out
            // meanwhile would race that save
            TestSupport.idleUntil("the album's upload", () -> sphere.isInitialSyncDone()
                    && TestSupport.serverGet("users/" + sphere.getOwner()).optInt("countOwnSpheres") == 1);
        }
        // The menu control is found by its text "Menu".
        TestSupport.viewWithText(view, "Menu").performClick();
        assertTrue(view.findViewById(R.id.menu_parent).isShown());
        return view;
    }

    /**
     * button is the id of the dialog's positive or negative button. Pending transactions are run
     * so that the dialog fragment can be found by its tag, and the looper is idled so that the
     * work posted by the answer runs.
     */
    private static void answerSignout(SphereViewOpenglES20Activity view, int button)
    {
        view.findViewById(R.id.menu_signout_but).performClick();
        view.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) view.getFragmentManager().findFragmentByTag("signout");
        dialog.getView().findViewById(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void signoutAfterConfirmationLogsOutAndClearsTheAlbums() throws Exception
    {
        // With true, the account becomes the current user, as the assertion after the cancelled
        // sign-out shows.
        ParseUser account = TestSupport.newAccount("secret1", true);
        // The session token is kept so the server session can be checked after sign-out.
        String session = account.getSessionToken();
        SphereViewOpenglES20Activity view = openMenuOverAnAlbum();

        // Cancelling keeps the user and removes the dialog.
        answerSignout(view, R.id.negative_button);
        assertEquals(account.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        assertNull(view.getFragmentManager().findFragmentByTag("signout"));

        answerSignout(view, R.id.positive_button);
        Intent next = shadowOf(view).getNextStartedActivity();
        assertEquals(InitialActivity.class.getName(), next.getComponent().getClassName());
        // The intro is restarted with CLEAR_TOP set on the intent.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(ParseUser.getCurrentUser().getEmail());
        // After sign-out the current user has no email and no id, so it has never been saved.
        assertNull(ParseUser.getCurrentUser().getObjectId());
        assertTrue(AppSingleton.getSingleton().getSphereDAO().getAllSpheres().isEmpty());
        // An intro built from that intent shows the login button again.
        InitialActivity start = Robolectric.buildActivity(InitialActivity.class, next).setup().get();
        assertTrue(start.findViewById(R.id.login_button).isShown());

        // the session is closed on the server
        TestSupport.idleUntil("the session closed", () -> {
            // become succeeds while the token is still valid, so false keeps the wait going. Only
            // INVALID_SESSION_TOKEN ends the wait; any other error code keeps it going.
            try {
                ParseUser.become(session);
                return false;
            } catch (ParseException e) {
                return e.getCode() == ParseException.INVALID_SESSION_TOKEN;
            }
        });
    }

    @Test
    public void profileShowsPictureAndNameAndSavesTheName() throws Exception
    {
        ParseUser account = TestSupport.newAccount("secret1", true);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 30 by 20 bitmap is saved as a PNG to serve as the account's profile picture.
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        account.put("profileImage", new ParseFile("me.png", png.toByteArray()));
        account.save();
        SphereViewOpenglES20Activity view = openMenuOverAnAlbum();

        // Tapping the menu's picture also opens the profile. The menu is opened again before the
        // profile button is used.
        view.findViewById(R.id.menu_cam_imgview).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        TestSupport.viewWithText(view, "Menu").performClick();
        view.findViewById(R.id.menu_profile_button).performClick();
        Intent next = shadowOf(view).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        EditText name = profile.findViewById(R.id.profile_name);
        // The name field shows the account's name as set up by newAccount.
        assertEquals("Ann Lee", name.getText().toString());
        ImageView picture = profile.findViewById(R.id.profile_img);
        TestSupport.idleUntil("the picture", () -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 20);

        name.setText("Annie Mae Lee");
        shadowOf(profile).clickMenuItem(R.id.action_save);
        TestSupport.idleUntil("the answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals(profile.getString(R.string.profile_saved), ShadowToast.getTextOfLatestToast());
        ParseUser saved = ParseUser.getQuery().get(account.getObjectId());
        // The name is split at its first space: "Annie Mae Lee" gives firstName Annie and lastName
        // "Mae Lee".
        assertEquals("Annie", saved.getString("firstName"));
        assertEquals("Mae Lee", saved.getString("lastName"));

        ShadowToast.reset();
        // A blank name is refused with the error toast, which is checked at once with no wait.
        name.setText(" ");
        shadowOf(profile).clickMenuItem(R.id.action_save);
        assertEquals(profile.getString(R.string.error_save_profile), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anonymousUserGetsSignInInsteadOfProfile() throws Exception
    {
        // With false, the current user stays anonymous, as the menu's name text shows.
        String email = TestSupport.newAccount("secret1", false).getUsername();
        SphereViewOpenglES20Activity view = openMenuOverAnAlbum();
        TextView person = view.findViewById(R.id.menu_person_name);
        assertEquals("Anonymous User", person.getText().toString());

        view.findViewById(R.id.menu_profile_button).performClick();
        assertEquals("Only signed in users can access profile settings. Please sign in.", ShadowToast.getTextOfLatestToast());
        // For an anonymous user, the profile button gives a toast and starts nothing.
        assertNull(shadowOf(view).getNextStartedActivity());

        TestSupport.viewWithText(view, "Menu").performClick();
        // Sign-out is hidden for an anonymous user; sign-in takes its place.
        assertFalse(view.findViewById(R.id.menu_signout_but).isShown());
        view.findViewById(R.id.menu_signin_but).performClick();
        // Sign-in starts the login screen for a result.
        ShadowActivity.IntentForResult request = shadowOf(view).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText("secret1");
        TestSupport.viewWithText(login, login.getString(R.string.login)).performClick();

        TestSupport.idleUntil("back to the album", login::isFinishing);
        // The result is delivered as cancelled, yet the menu must still show the logged-in user's
        // name.
        shadowOf(view).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Ann Lee", person.getText().toString());
    }
}
