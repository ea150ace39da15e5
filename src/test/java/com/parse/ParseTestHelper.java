package com.parse;

import com.teldarel.socialsphere.TestAlbums;

/**
 * Every test's teardown. The 3D views the album fixtures opened are left first, so that no poll of
 * theirs outlives the test. Parse may be initialised once per process: each test's application
 * initialises it again, so tests reset it afterwards through this package-private hook. The
 * eventually-queue is dropped first: without the network-state permission (not granted under
 * Robolectric) it has no connectivity listener to remove.
 */
public class ParseTestHelper
{
    public static void destroy()
    {
        TestAlbums.closeViews();
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
