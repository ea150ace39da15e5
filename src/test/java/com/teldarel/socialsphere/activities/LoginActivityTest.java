/*
 * Tests the login screen. Logging in from the intro must hand albums made by the anonymous user
 * over to the account. Failed logins must keep the anonymous user and close the album again. The
 * forgot-password dialog must send a reset mail or refuse the address. The shared helper builds
 * the intro, uploads an album as the anonymous user, and opens login from the intro's button,
 * keeping the album in a field for the checks.
 */
package com.teldarel.socialsphere.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.SyncManager;
import com.teldarel.socialsphere.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    /**
     * This field is set by openLoginWithAnAnonymousAlbum and holds a value only in tests that call
     * it.
     */
    private Sphere album;

    /** The intro of a first run, an album the anonymous user made (in the cloud), then Log in. */
    private LoginActivity openLoginWithAnAnonymousAlbum()
    {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        InitialActivity intro = Robolectric.buildActivity(InitialActivity.class, launch).setup().get();
        // The album upload needs the anonymous user's server id, so the test waits for it first.
        TestSupport.idleUntil("the anonymous user", () -> ParseUser.getCurrentUser().getObjectId() != null);

        album = Sphere.createNewSphere(TestSupport.unique("Trip "), "", 3, 0, null);
        SyncManager.getSingleton().sendNewSphereToCloud(album, 0, intro);
        // A set id with no sync still running means the upload has finished.
        TestSupport.idleUntil("the album upload", () -> album.getObjectId() != null
                && !SyncManager.getSingleton().isSyncOfSphereRunning(album));

        intro.findViewById(R.id.login_button).performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Login is built from the intent the intro started, so any extras the intro put on it
        // reach the activity.
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /**
     * Types both fields and taps the view labelled with the login string; it does not wait for any
     * answer.
     */
    private static void logIn(LoginActivity login, String email, String password)
    {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        TestSupport.viewWithText(login, login.getString(R.string.login)).performClick();
    }

    @Test
    public void loginFromIntroMovesTheAnonymousAlbumsToTheAccount() throws Exception
    {
        ParseUser account = TestSupport.newAccount("secret1", false);
        String accountId = account.getObjectId();
        LoginActivity login = openLoginWithAnAnonymousAlbum();

        // The email is typed in upper case, so the expected success shows that login matches the
        // address without regard to case.
        logIn(login, account.getUsername().toUpperCase(), "secret1");
        // peek leaves the intent in place so that the next line can take it with
        // getNextStartedActivity.
        TestSupport.idleUntil("the album list", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(SphereListActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(accountId, ParseUser.getCurrentUser().getObjectId());

        // The two filters together require the same row to now list the account as its owner.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("SphereEntity_test")
                .whereEqualTo("objectId", album.getObjectId()).whereEqualTo("owner", accountId);
        TestSupport.idleUntil("the album moved to the account", () -> !query.find().isEmpty());
        ParseObject remote = query.getFirst();
        assertEquals(accountId, remote.getParseUser("ownerUser").getObjectId());
        // After the handover the account can write the album and the public cannot.
        assertTrue(remote.getACL().getWriteAccess(accountId));
        assertFalse(remote.getACL().getPublicWriteAccess());
        // The local copy's owner must be updated as well as the server's.
        assertEquals(accountId, AppSingleton.getSingleton().getSphereDAO().getSphere(album.getObjectId()).getOwner());
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsTheErrorAndStays() throws Exception
    {
        String email = TestSupport.newAccount("secret1", false).getUsername();
        LoginActivity login = openLoginWithAnAnonymousAlbum();
        String anonymousId = ParseUser.getCurrentUser().getObjectId();

        // The three attempts are a wrong password, an empty email and an empty password, and each
        // must give the same message.
        String[][] attempts = {{email, "wrong"}, {"", "secret1"}, {email, ""}};
        for (String[] attempt : attempts) {
            // The reset makes the wait below see only this attempt's toast.
            ShadowToast.reset();
            logIn(login, attempt[0], attempt[1]);
            TestSupport.idleUntil("the error", () -> ShadowToast.getLatestToast() != null);
            assertEquals("Error logging in. Please try again", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(login).getNextStartedActivity());
            assertFalse(login.isFinishing());
            // A failed login keeps the anonymous user as the current user.
            assertEquals(anonymousId, ParseUser.getCurrentUser().getObjectId());
            // the album, opened to be handed over, is closed again
            TestSupport.idleUntil("the album closed again", () -> !ParseQuery.getQuery("SphereEntity_test")
                    .get(album.getObjectId()).getACL().getPublicWriteAccess());
        }
    }

    private static AlertDialog openForgotPassword(LoginActivity login)
    {
        TestSupport.viewWithText(login, login.getString(R.string.forgot)).performClick();
        // Idling lets the dialog fragment be added and shown before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(login.getSupportFragmentManager().findFragmentByTag("NewSphereDialogFragment"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void requestReset(AlertDialog dialog, String email)
    {
        // The reset keeps an older toast from ending the wait early.
        ShadowToast.reset();
        ((EditText) dialog.findViewById(R.id.forgot_dialog_email)).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil("the answer", () -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void forgotPasswordHasTheResetMailSent() throws Exception
    {
        String email = TestSupport.newAccount("secret1", false).getUsername();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog dialog = openForgotPassword(login);

        // The address is sent with a leading space and in upper case, yet the toast must show it
        // as created, so the input is trimmed and lower-cased along the way.
        requestReset(dialog, " " + email.toUpperCase());
        assertEquals("An email to reset your password was sent to " + email, ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // The flag becomes true if any mail record is a passwordReset addressed to this email; the
        // |= keeps it true once it is found.
        boolean sent = false;
        for (JSONObject mail : TestSupport.records("mail")) {
            sent |= "passwordReset".equals(mail.getString("kind")) && mail.getJSONArray("to").getString(0).equals(email);
        }
        assertTrue(sent);
    }

    @Test
    public void forgotPasswordRefusesAnEmptyOrUnknownAddress() throws Exception
    {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog dialog = openForgotPassword(login);
        // A unique address that no account uses.
        String unknown = TestSupport.unique("nobody.") + "@example.com";

        // Both a blank address and an unknown one get the please-enter-email message and leave the
        // dialog open.
        for (String email : new String[] {"  ", unknown}) {
            requestReset(dialog, email);
            assertEquals(login.getString(R.string.please_enter_email), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // No mail record may mention the unknown address.
        for (JSONObject mail : TestSupport.records("mail")) {
            assertFalse(mail.toString().contains(unknown));
        }
    }
}
