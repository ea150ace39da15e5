package com.teldarel.socialsphere;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Robolectric boots it (robolectric.properties): a phone without Play services refuses
 * the Facebook SDK's bind to the advertising-id service, where Robolectric would answer with a null
 * binder on which the SDK throws. Each start is a new process, so it begins with a new SyncManager
 * and no syncs left from an earlier test (whose albums had the same local ids).
 */
public class TestSocialSphereApplication extends SocialSphereApplication
{
    @Override
    public void onCreate()
    {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Clearing the singleton before super.onCreate makes this start build a new SyncManager.
        SyncManager.singleton = null;
        super.onCreate();
    }
}
