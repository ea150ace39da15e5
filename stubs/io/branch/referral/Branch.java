/*
 * Local stand-in for the Branch deep-linking SDK (io.branch.referral), which no package registry
 * serves; its link server can't be reached either. It has only what the app calls.
 *
 * Links carry their own params instead of pointing at a server record:
 *     socialsphere://open?params=<the params JSON, URL-encoded>
 * e.g. socialsphere://open?params=%7B%22shareCode%22%3A%22AB12%22%7D
 * initSession reads them back from the data Uri the activity was opened with. As with the real
 * SDK, the listeners are answered later on the main thread, not from inside the call.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    public static final String LINK_SCHEME = "socialsphere";
    public static final String LINK_HOST = "open";
    public static final String LINK_PARAMS_KEY = "params";

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private static Branch instance;

    private final Handler mainHandler;

    private Branch() {
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized Branch getInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /**
     * Answers the listener with the params carried by data (or by the activity's intent data when
     * data is null): an empty JSONObject when there are none, a BranchError when they can't be
     * read.
     */
    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        Uri uri = data;
        if (uri == null && activity != null && activity.getIntent() != null) {
            uri = activity.getIntent().getData();
        }

        JSONObject params = new JSONObject();
        BranchError error = null;
        if (uri != null && LINK_SCHEME.equalsIgnoreCase(uri.getScheme())
                && LINK_HOST.equalsIgnoreCase(uri.getHost()) && uri.isHierarchical()) {
            String encoded = uri.getQueryParameter(LINK_PARAMS_KEY);
            if (encoded != null && encoded.length() > 0) {
                try {
                    params = new JSONObject(encoded);
                } catch (JSONException e) {
                    Log.d("Branch", "Can't read link params of " + uri + ": " + e);
                    params = new JSONObject();
                    error = new BranchError("Trouble reading the link params: " + e.getMessage());
                }
            }
        }

        if (callback != null) {
            final JSONObject finalParams = params;
            final BranchError finalError = error;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onInitFinished(finalParams, finalError);
                }
            });
        }
        return true;
    }

    /**
     * Does nothing here, unlike Branch, which ends the session.
     */
    public void closeSession() {
    }

    /**
     * Answers the listener with a link that carries params (channel, feature and stage are not
     * part of it).
     */
    public void getShortUrl(String channel, String feature, String stage, JSONObject params,
                            final BranchLinkCreateListener callback) {
        // Built here without a server, unlike Branch, which asks its server for a short link.
        final String url = buildLink(params);
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onLinkCreate(url, null);
                }
            });
        }
    }

    static String buildLink(JSONObject params) {
        String json = params != null ? params.toString() : "{}";
        return new Uri.Builder()
                .scheme(LINK_SCHEME)
                .authority(LINK_HOST)
                .appendQueryParameter(LINK_PARAMS_KEY, json)
                .build()
                .toString();
    }
}
