/*
 * Local stand-in for the Appsee analytics SDK (com.appsee), which no package registry serves. It
 * has only what the app calls and records nothing.
 */
package com.appsee;

public class Appsee {

    /**
     * Does nothing here, unlike Appsee, which starts recording.
     */
    public static void start(String apiKey) {
    }
}
