package com.teldarel.socialsphere;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Robolectric boots it (robolectric.properties): a phone without Play services refuses
 * the Facebook SDK's bind to the advertising-id service, where Robolectric would answer with a null
 * binder on which the SDK throws.
 */
public class TestSocialSphereApplication extends SocialSphereApplication
{
    @Override
    public void onCreate()
    {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
