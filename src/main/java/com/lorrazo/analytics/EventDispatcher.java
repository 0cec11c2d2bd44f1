/*
 * Entry point that turns one event file into a queued WorkManager job. Dispatch wraps
 * DispatchInternal, which packs the event details into input data. It then enqueues a one-time
 * CANativeEventDispatcher request that waits for a network connection and an initial delay. The
 * keys written here are the ones that worker reads back.
 */
package com.lorrazo.analytics;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lorrazo.unity.CypherUnityPlayerActivitySingleton;

import java.util.concurrent.TimeUnit;

public class EventDispatcher {
    /// entry
    public static void Dispatch(int channel, String eventName, String urlString, String deviceInstallationId, String idToken, String filePath) {
        // The default initial delay is 500 milliseconds.
        Dispatch(channel, eventName, urlString, deviceInstallationId, idToken, filePath, 500);
    }
    public static void Dispatch(int channel, String eventName, String urlString, String deviceInstallationId, String idToken, String filePath, int initialDelayMilliseconds) {
        // Any exception from enqueueing is logged and swallowed, so callers never see a failure.
        try {
            DispatchInternal(channel, eventName, urlString, deviceInstallationId, idToken, filePath, initialDelayMilliseconds);
        }
        catch(Exception e) {
            AnalyticsUtility.logEx(new Exception("EventDispatcher.Dispatch: ", e));
        }
    }

    private static void log(String msg) {
        android.util.Log.d("CypherDispatcher", msg);
    }

    /**
     * Public and unguarded: calling it directly lets exceptions reach the caller.
     */
    public static void DispatchInternal(int channel, String eventName, String urlString, String deviceInstallationId, String idToken, String filePath, int initialDelayMilliseconds) {
        // Dispatch takes no Context: the application context comes from the running activity.
        Context context = CypherUnityPlayerActivitySingleton.Instance.getApplicationContext();

        Data inputData = new Data.Builder()
                .putString("url", urlString)
                .putString("deviceId", deviceInstallationId)
                .putString("idToken", idToken)
                .putString("filePath", filePath)
                .putString("eventName", eventName)
                .putInt("channel", channel)
                .build();
        // The job does not start until the device reports a connected network, whatever the delay.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // The tag lets all these jobs be queried or cancelled together.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CANativeEventDispatcher.class)
                .addTag("CANative")
                .setInputData(inputData)
                .setInitialDelay(initialDelayMilliseconds, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context).enqueue(request);

        log("DispatchInternal: enqueued " + eventName + " " + filePath + " delay=" + initialDelayMilliseconds);
    }
}
