/*
 * Tests joining an album through a Branch short link of the kind a share sends by SMS. The link is
 * made with the album's share code as its only parameter and is opened as a browsable VIEW intent.
 * Resolving that intent through the package manager checks that the manifest routes the link to
 * the intro activity. The first opening must join and open the album, and a second opening of the
 * same link must go straight to the album now stored locally.
 */
package com.teldarel.socialsphere.activities;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.TestAlbums;
import com.teldarel.socialsphere.TestSupport;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import io.branch.referral.Branch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JoinByLinkTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    /** Opens the app with the link as the phone does: the link's intent, resolved from the manifest. */
    private static InitialActivity openLink(String link)
    {
        // Browsers add the BROWSABLE category when following a link, so the intent filter must
        // accept it to match.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The check fails if the manifest sends the link to another activity.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(InitialActivity.class.getName(), handler.activityInfo.name);
        return Robolectric.buildActivity(InitialActivity.class, view).setup().get();
    }

    /**
     * Waits for the next started activity and requires it to be the 3D view.
     */
    private static Intent waitForStart(final InitialActivity activity, String what)
    {
        Intent next = TestSupport.nextStarted(activity, what);
        assertEquals(SphereViewOpenglES20Activity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void linkJoinsAlbumAndLaterOpensItWithoutCrash() throws Exception
    {
        Sphere album = TestAlbums.createUploaded(TestSupport.unique("Beach"), 1);
        // the link the share job puts in its SMS
        JSONObject params = new JSONObject().put("shareCode", TestAlbums.shareCode(album));
        // A one-element array lets the callback store the URL, since a lambda may only capture
        // effectively final locals.
        final String[] link = new String[1];
        Branch.getInstance(RuntimeEnvironment.getApplication()).getShortUrl("SMS", "share", null, params,
                (url, error) -> link[0] = url);
        // The callback can arrive later, so the test waits for the URL before using it.
        TestSupport.idleUntil("the link", () -> link[0] != null);
        // The user is switched after the link is made, so a user other than the owner follows it.
        ParseUser joiner = TestAlbums.switchUser();

        InitialActivity first = openLink(link[0]);
        waitForStart(first, "the joined album's 3D view");
        assertEquals(album.getObjectId(), AppSingleton.getSingleton().getSphereDataObject().getObjectId());
        ParseObject remote = ParseQuery.getQuery("SphereEntity_test").get(album.getObjectId());
        List<ParseUser> shared = remote.getList("sharedUsers");
        assertEquals(joiner.getObjectId(), shared.get(0).getObjectId());

        // the app now opens straight into the album it has, and the link is verified on the way
        InitialActivity again = openLink(link[0]);
        // The start is read right after setup, without waiting, so the local album must open at
        // once. waitForStart then expects a second start once the link has been checked.
        Intent latest = shadowOf(again).getNextStartedActivity();
        assertEquals(SphereViewOpenglES20Activity.class.getName(), latest.getComponent().getClassName());
        waitForStart(again, "the album opened from the link");
        assertEquals(album.getObjectId(), AppSingleton.getSingleton().getSphereDataObject().getObjectId());
    }
}
