package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Google's Firebase Crashlytics, which is not rebuilt here: it has only the members
 * this app calls, writes what it is given to android.util.Log under the tag "FirebaseCrashlytics"
 * and sends nothing.
 */
public final class FirebaseCrashlytics {
    public static final String TAG = "FirebaseCrashlytics";

    private static FirebaseCrashlytics s_instance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (s_instance == null) s_instance = new FirebaseCrashlytics();
        return s_instance;
    }

    public void setCustomKey(String key, String value) {
        Log.d(TAG, "setCustomKey: " + key + "=" + value);
    }

    public void log(String message) {
        Log.d(TAG, "log: " + message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recordException", throwable);
    }
}
