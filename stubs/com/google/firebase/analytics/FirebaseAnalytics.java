package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google's Firebase Analytics, which is not rebuilt here: it has only the members
 * this app calls, writes what it is given to android.util.Log under the tag "FirebaseAnalytics"
 * and sends nothing. As with the real service, the default parameters go with every event.
 */
public final class FirebaseAnalytics {
    public static final String TAG = "FirebaseAnalytics";

    public enum ConsentType { ANALYTICS_STORAGE, AD_STORAGE }

    public enum ConsentStatus { GRANTED }

    private static FirebaseAnalytics s_instance;

    private Bundle m_defaultParameters = new Bundle();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (s_instance == null) s_instance = new FirebaseAnalytics();
        return s_instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.d(TAG, "setAnalyticsCollectionEnabled: " + enabled);
    }

    public void setConsent(Map<ConsentType, ConsentStatus> consent) {
        Log.d(TAG, "setConsent: " + consent);
    }

    public void setDefaultEventParameters(Bundle parameters) {
        m_defaultParameters = parameters == null ? new Bundle() : new Bundle(parameters);
        Log.d(TAG, "setDefaultEventParameters: " + describe(m_defaultParameters));
    }

    public void logEvent(String name, Bundle parameters) {
        Bundle all = new Bundle(m_defaultParameters);
        if (parameters != null) all.putAll(parameters);
        Log.d(TAG, "logEvent: " + name + " " + describe(all));
    }

    private static String describe(Bundle bundle) {
        StringBuilder text = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            if (text.length() > 1) text.append(", ");
            text.append(key).append('=').append(bundle.get(key));
        }
        return text.append('}').toString();
    }
}
