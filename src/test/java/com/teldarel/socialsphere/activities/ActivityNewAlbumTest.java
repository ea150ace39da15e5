package com.teldarel.socialsphere.activities;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.teldarel.socialsphere.Sphere;
import com.teldarel.socialsphere.TestAlbums;
import com.teldarel.socialsphere.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ActivityNewAlbumTest
{
    @After
    public void tearDown()
    {
        ParseTestHelper.destroy();
    }

    @Test
    public void namedAlbumIsUploadedWithTilesAndShareCode() throws Exception
    {
        String name = TestSupport.unique("Trip");
        Sphere sphere = TestAlbums.createUploaded(name, 2);

        ParseObject remote = ParseQuery.getQuery("SphereEntity_test").include("token").get(sphere.getObjectId());
        assertEquals(name, remote.getString("name"));
        assertEquals(2, remote.getList("tiles").size());
        assertNotNull(remote.getParseObject("token").getString("shareCode"));
        List<ParseObject> tiles = ParseQuery.getQuery("TileEntity_test").whereContainedIn("objectId", 
                java.util.Arrays.asList(sphere.getTiles().get(0).getObjectId(), sphere.getTiles().get(1).getObjectId())).find();
        assertEquals(2, tiles.size());
        assertNotNull(tiles.get(0).getParseFile("picture"));
    }
}
