/*
 * Tests signing up. The first test goes from a launcher start through login to signup and checks
 * that signing up turns the anonymous user made at start into a registered one with the same id.
 * The second checks that an empty field is marked and that a taken email shows the error without
 * leaving the screen. fill sets all five fields in one call, so each attempt replaces every
 * earlier value.
 */
package com.teldarel.socialsphere.activities;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    private static void fill(SignupActivity signup, String first, String last, String email, String phone, String password)
    {
        ((EditText) signup.findViewById(R.id.signup_firstName)).setText(first);
        ((EditText) signup.findViewById(R.id.signup_lastName)).setText(last);
        ((EditText) signup.findViewById(R.id.signup_email)).setText(email);
        ((EditText) signup.findViewById(R.id.signup_cellNumber)).setText(phone);
        ((EditText) signup.findViewById(R.id.signup_password)).setText(password);
    }

    @Test
    public void signupConvertsTheAnonymousUser() throws Exception
    {
        // A launcher intent makes InitialActivity start as on a cold launch, which is when the
        // anonymous user is made.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        InitialActivity intro = Robolectric.buildActivity(InitialActivity.class, launch).setup().get();
        // The anonymous user has an objectId only once it is saved, so the test waits for it.
        TestSupport.idleUntil("the anonymous user", () -> ParseUser.getCurrentUser().getObjectId() != null);
        String anonymousId = ParseUser.getCurrentUser().getObjectId();

        intro.findViewById(R.id.login_button).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(intro).getNextStartedActivity()).setup().get();
        TestSupport.viewWithText(login, login.getString(R.string.dont_have_account)).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, next).setup().get();

        String email = TestSupport.unique("bob.") + "@example.com";
        // The email is typed with a leading space and in upper case; logging in with the trimmed
        // lower-case form, and the stored email matching it, show it is normalised before signup.
        fill(signup, "Bob", "Stone", " " + email.toUpperCase(), "5551234", "secret2");
        signup.findViewById(R.id.signup_button).performClick();

        // peek does not consume the intent, so getNextStartedActivity can still read it after the
        // wait.
        TestSupport.idleUntil("the album list", () -> shadowOf(signup).peekNextStartedActivity() != null);
        assertEquals(SphereListActivity.class.getName(),
                shadowOf(signup).getNextStartedActivity().getComponent().getClassName());

        ParseUser user = ParseUser.logIn(email, "secret2");
        // The same objectId proves the anonymous user was converted rather than a second account
        // created; the count below confirms one user for the email.
        assertEquals(anonymousId, user.getObjectId());
        assertEquals(email, user.getEmail());
        assertEquals("Bob", user.getString("firstName"));
        assertEquals("Stone", user.getString("lastName"));
        assertEquals("5551234", user.getString("cellNumber"));
        assertEquals(1, ParseQuery.getUserQuery().whereEqualTo("username", email).count());
    }

    @Test
    public void emptyFieldIsMarkedAndTakenEmailShowsTheError() throws Exception
    {
        // An existing account whose username is used as the email in the second attempt.
        String taken = TestSupport.newAccount("secret1", false).getUsername();
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        View button = signup.findViewById(R.id.signup_button);

        // The last name is empty, so its mark must show and the button must stay usable.
        fill(signup, "Bob", "", TestSupport.unique("bob.") + "@example.com", "", "secret2");
        button.performClick();
        assertEquals(View.VISIBLE, signup.findViewById(R.id.signup_lastNameWrongIcon).getVisibility());
        assertTrue(button.isEnabled());

        fill(signup, "Bob", "Stone", taken, "", "secret2");
        button.performClick();
        TestSupport.idleUntil("the error", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Error signing up. Please try again", ShadowToast.getTextOfLatestToast());
        // With the last name filled in, the mark is cleared before the server refuses the taken
        // email.
        assertEquals(View.INVISIBLE, signup.findViewById(R.id.signup_lastNameWrongIcon).getVisibility());
        assertTrue(button.isEnabled());
        assertNull(shadowOf(signup).getNextStartedActivity());
        // The failed attempt leaves only the original user with that username.
        assertEquals(1, ParseQuery.getUserQuery().whereEqualTo("username", taken).count());
    }
}
