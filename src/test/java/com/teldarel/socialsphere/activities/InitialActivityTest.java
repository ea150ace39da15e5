/*
 * Drives a first launch of the intro activity under Robolectric and checks both what it shows and
 * what it saves on the backend. The join field, the login button and the create button must be
 * shown, and tapping create must start the camera activity marked as a new album. The anonymous
 * current user and the installation must end up saved on the server and linked to each other. The
 * Parse test state is torn down after the test, so a later test does not inherit this user.
 */
package com.teldarel.socialsphere.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseInstallation;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InitialActivityTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    @Test
    public void firstRunShowsIntroScreen() throws Exception
    {
        // The launcher action and category make the activity see an ordinary app start, not a
        // link.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        InitialActivity activity = Robolectric.buildActivity(InitialActivity.class, launch).setup().get();
        // Idling the main looper runs the work that setup posted before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.findViewById(R.id.initial_activity_join_txt) instanceof EditText);
        assertTrue(activity.findViewById(R.id.initial_activity_join_txt).isShown());
        assertTrue(activity.findViewById(R.id.login_button).isShown());
        View create = activity.findViewById(R.id.create_button);
        assertTrue(create.isShown());

        create.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnifiedCameraActivity.class.getName(), next.getComponent().getClassName());
        // The default is false, so the check fails when the extra is missing as well as when it is
        // false.
        assertTrue(next.getBooleanExtra("isNewSphere", false));

        // the first run also sets up the anonymous user on the server
        TestSupport.idleUntil("the anonymous user", () -> ParseUser.getCurrentUser().getObjectId() != null);
        String userId = ParseUser.getCurrentUser().getObjectId();
        assertEquals("Anonymous", TestSupport.serverGet("users/" + userId).getString("firstName"));
        // Both conditions are needed: the id appears after the first save, while isDirty staying
        // false means no unsaved changes remain, such as the user field.
        TestSupport.idleUntil("the installation", () -> ParseInstallation.getCurrentInstallation().getObjectId() != null
                && !ParseInstallation.getCurrentInstallation().isDirty());
        JSONObject installation = TestSupport.serverGet("installations/" + ParseInstallation.getCurrentInstallation().getObjectId());
        // The installation's user pointer must name the same anonymous user read above.
        assertEquals(userId, installation.getJSONObject("user").getString("objectId"));
    }
}
