package com.teldarel.socialsphere.activities;

import android.content.Intent;

import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.teldarel.socialsphere.AppSingleton;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.TestAlbums;
import com.teldarel.socialsphere.TestSupport;
import com.teldarel.socialsphere.TestSupport.OtherUser;
import com.teldarel.socialsphere.opengl3d.SphereViewOpenglES20Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenFromPushTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    @Test
    public void pushOpensSharedAlbumDownloadingIt() throws Exception
    {
        // the owner makes an album and shares it with a friend, as the share screen's Done does:
        // the friend's phone gets a push
        OtherUser bea = OtherUser.signUp("Bea", "Push");
        bea.installApp();
        ParseUser friend = ParseUser.createWithoutData(ParseUser.class, bea.objectId);
        Sphere album = TestAlbums.createUploaded(TestSupport.unique("Picnic"), 1);
        album.shareWithUsers(new ArrayList<>(Collections.singletonList(friend)), false);
        JSONObject push = TestAlbums.pushAbout(album);
        assertEquals(bea.objectId, push.getJSONArray("installations").getJSONObject(0).getString("user"));

        // the friend opens the push on their phone (this one stands in): the album isn't local there
        ParseUser.become(bea.sessionToken);
        AppSingleton.getSingleton().getSphereDAO().getDBHelper().clearDatabase();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), InitialActivity.class)
                .putExtra("com.parse.Data", push.getJSONObject("data").toString());
        final InitialActivity initial = Robolectric.buildActivity(InitialActivity.class, open).setup().get();
        Intent next = TestSupport.nextStarted(initial, "the album's 3D view");
        assertEquals(SphereViewOpenglES20Activity.class.getName(), next.getComponent().getClassName());
        Sphere opened = AppSingleton.getSingleton().getSphereDataObject();
        assertEquals(album.getObjectId(), opened.getObjectId());
        assertEquals(1, opened.getNumOfTiles());
        assertEquals(album.getName(), AppSingleton.getSingleton().getSphereDAO().getSphere(album.getObjectId()).getName());

        // opened again, the album is local and opens at once
        final InitialActivity again = Robolectric.buildActivity(InitialActivity.class, open).setup().get();
        assertEquals(SphereViewOpenglES20Activity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(again).getNextStartedActivity());

        // a push about an album since deleted: the app starts as usual, not on a blank screen
        open.putExtra("com.parse.Data", new JSONObject().put("s", "NoSuchAlbum").toString());
        InitialActivity blank = Robolectric.buildActivity(InitialActivity.class, open).setup().get();
        assertEquals(InitialActivity.class.getName(), TestSupport.nextStarted(blank, "the start").getComponent().getClassName());
    }
}
