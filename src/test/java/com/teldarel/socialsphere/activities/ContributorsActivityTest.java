/*
 * Checks the contributors list of an album, reached through the album view's Info screen. The
 * owner and a user who joined with the share code both appear, with their names and the joiner's
 * profile picture. The last part calls the adapter's getView directly to recycle a row from the
 * joiner to the owner, and checks that the joiner's late-loading picture does not land on the
 * recycled row. blue and name read a row's image and text.
 */
package com.teldarel.socialsphere.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseTestHelper;
import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.R;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.TestAlbums;
import com.teldarel.socialsphere.TestSupport;
import com.teldarel.socialsphere.TestSupport.OtherUser;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContributorsActivityTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    @Test
    public void contributorsAreTheOwnerAndWhoJoined() throws Exception
    {
        ActivityController<SphereViewOpenglES20Activity> created = TestAlbums.createUploadedView(TestSupport.unique("Team"), 1);
        Sphere sphere = AppSingleton.getSingleton().getSphereDataObject();

        // Bea, who has a profile picture, joins the album with its code from her phone
        OtherUser bea = OtherUser.signUp("Bea", "Contrib");
        // A solid blue JPEG, which blue() later recognises from one pixel's blue channel.
        bea.setProfileImage(TestSupport.jpeg(Color.BLUE));
        bea.join(sphere.getRemoteObject().getParseObject("token").getString("shareCode"));

        // the album opened again (the info tip seen before), its Info, then its contributors
        SphereViewOpenglES20Activity view = TestAlbums.reopen(created).get();
        // commit writes synchronously, so the flag is in place before the Info click reads it.
        PreferenceManager.getDefaultSharedPreferences(view).edit().putBoolean("INFO", true).commit();
        view.findViewById(R.id.sphere_view_tabbar_info).performClick();
        // The info screen is started for a result, so its intent is taken from that queue.
        SphereInfoActivity info = Robolectric.buildActivity(SphereInfoActivity.class,
                shadowOf(view).getNextStartedActivityForResult().intent).setup().get();
        // The button is found by its label.
        TestSupport.button(info, "View contributors").performClick();
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(ContributorsActivity.class.getName(), next.getComponent().getClassName());
        ContributorsActivity contributors = Robolectric.buildActivity(ContributorsActivity.class, next).setup().get();

        ListView list = (ListView) contributors.findViewById(R.id.contributors_listview);
        // Names are filled in later, so the list is polled until both rows have non-empty names.
        TestSupport.idleUntil("the contributors' names", () -> list.getChildCount() == 2
                && !name(list, 0).isEmpty() && !name(list, 1).isEmpty());
        // The owner is in row 0 and shows as "Anonymous User".
        assertEquals("Anonymous User", name(list, 0));
        assertEquals("Bea Contrib", name(list, 1));
        TestSupport.idleUntil("Bea's picture", () -> blue(list.getChildAt(1)));

        // a row bound to Bea, then recycled for the owner before Bea's answers arrive, keeps to the owner
        View row = list.getAdapter().getView(1, null, list);
        // The same row, passed back as convertView for position 0, is rebound to the owner before
        // that load finishes.
        list.getAdapter().getView(0, row, list);
        // A second fresh row for position 1; waiting for its picture gives the earlier loads time
        // to finish before the recycled row is checked.
        View again = list.getAdapter().getView(1, null, list);
        TestSupport.idleUntil("Bea's picture again", () -> blue(again));
        assertEquals("Anonymous User", ((TextView) row.findViewById(R.id.contributors_adaptor_username)).getText().toString());
        // The recycled row keeps the owner's name and shows no blue picture.
        assertFalse(blue(row));
    }

    private static boolean blue(View row)
    {
        ImageView picture = (ImageView) row.findViewById(R.id.contributors_adaptor_imgview);
        // The pixel at (32, 32) must have a blue value above 200; any drawable that is not a
        // BitmapDrawable, or no drawable at all, counts as not blue.
        return picture.getDrawable() instanceof BitmapDrawable
                && Color.blue(((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(32, 32)) > 200;
    }

    private static String name(ListView list, int row)
    {
        return ((TextView) list.getChildAt(row).findViewById(R.id.contributors_adaptor_username)).getText().toString();
    }
}
