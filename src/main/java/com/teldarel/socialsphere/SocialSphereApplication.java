package com.teldarel.socialsphere;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.apsalar.sdk.Apsalar;
import com.facebook.FacebookSdk;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseUser;

/*
 * This class is used to Initialise Parse backend.
 */

public class SocialSphereApplication extends MultiDexApplication {
    protected AppSingleton   appSingleton;

    @Override
    public void onCreate() {
        super.onCreate();
		// Parse has to be initialized before the ParseUser and ParseACL calls below.
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId("YOUR_PARSE_APPLICATION_ID")
				.clientKey("YOUR_PARSE_CLIENT_KEY")
				.server(getString(R.string.parse_server_url))
				.build());

		ParseUser.enableAutomaticUser();
		ParseACL defaultACL = new ParseACL();

		// Optionally enable public read access.
		defaultACL.setPublicReadAccess(true);
		// Passing true also gives the current user read and write access on each new object.
		ParseACL.setDefaultACL(defaultACL, true);

        // facebook
        FacebookSdk.sdkInitialize(getApplicationContext());

        // apslar
        Apsalar.startSession(this, "YOUR_APSALAR_API_KEY", "YOUR_APSALAR_SECRET");

        // create the singleton
        appSingleton = new AppSingleton(getApplicationContext());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("msg", SocialSphereApplication.class.getSimpleName() + "::" + "onLowMemory");
        clearCaches();
    }

    // lets clear the caches if we even get near to the highly unlikely case that the
    // app gets even near to getting shutdown if the os needs more memory.
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only levels from TRIM_MEMORY_BACKGROUND upward clear caches. Lower levels, such as the
        // running or UI-hidden ones, leave them in place.
        if (level >= TRIM_MEMORY_BACKGROUND) {
            Log.d("msg", SocialSphereApplication.class.getSimpleName() + "::" + "onTrimMemory " + level);
            clearCaches();
        }
    }

    /**
     * appSingleton is only set in onCreate. getSphereDataObject may return null when no sphere is
     * loaded.
     */
    protected void clearCaches() {
        Log.d("msg", "clearCaches");
        final Sphere sphere = appSingleton.getSphereDataObject();
        if(sphere != null) {
            sphere.clearCachedProfilePictures();
        }
    }
}
