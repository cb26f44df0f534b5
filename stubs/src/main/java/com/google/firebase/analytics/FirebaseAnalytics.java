package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics, which is not served on the registries the build reaches. It
 * only writes each logged event to the Android log (tag "FirebaseAnalytics"); nothing is sent.
 */
public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    /**
     * The single instance, created on first call.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Logs the event name and its parameters, as key=value pairs.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder texte = new StringBuilder(String.valueOf(name));
        if (params != null) {
            for (String key : params.keySet()) {
                texte.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, texte.toString());
    }
}
