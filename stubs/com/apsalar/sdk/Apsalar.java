/*
 * Local stand-in for the Apsalar analytics SDK (com.apsalar.sdk), which no package registry
 * serves. It has only what the app calls and records nothing.
 */
package com.apsalar.sdk;

import android.content.Context;

public class Apsalar {

    /**
     * Does nothing here, unlike Apsalar, which starts an analytics session.
     */
    public static void startSession(Context context, String apiKey, String secret) {
    }
}
