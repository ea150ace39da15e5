package com.parse;

/**
 * Parse may be initialised once per process: each test's application initialises it again, so
 * tests reset it afterwards through this package-private hook. The eventually-queue is dropped
 * first: without the network-state permission (not granted under Robolectric) it has no
 * connectivity listener to remove.
 */
public class ParseTestHelper
{
    public static void destroy()
    {
        Parse.eventuallyQueue = null;
        Parse.destroy();
    }
}
