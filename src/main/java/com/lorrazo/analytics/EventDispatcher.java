package com.lorrazo.analytics;

/**
 * Static entry point for dispatching one event.
 */
public class EventDispatcher {
    /// entry
    public static void Dispatch(int channel, String eventName, String urlString, String deviceInstallationId, String idToken, String filePath) {
        // The default start delay is 500 ms.
        Dispatch(channel, eventName, urlString, deviceInstallationId, idToken, filePath, 500);
    }
    public static void Dispatch(int channel, String eventName, String urlString, String deviceInstallationId, String idToken, String filePath, int initialDelayMilliseconds) {
        try {
            // Exceptions are logged and never reach the caller.
            DispatchInternal(channel, eventName, urlString, deviceInstallationId, idToken, filePath, initialDelayMilliseconds);
        }
        catch(Exception e) {
            AnalyticsUtility.logEx(new Exception("EventDispatcher.Dispatch: ", e));
        }
    }

    private static void log(String msg) {
        android.util.Log.d("CypherDispatcher", msg);
    }

    public static void DispatchInternal(int channel, String eventName, String urlString, String deviceInstallationId, String idToken, String filePath, int initialDelayMilliseconds) {
    }
}
