/*
 * Application subclass that supplies WorkManager's configuration through Configuration.Provider.
 * Logging is set to verbose, and initialization and scheduling exceptions are wrapped and sent to
 * AnalyticsUtility.logEx.
 */
package com.lorrazo.unity;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.lorrazo.analytics.AnalyticsUtility;

public class CypherUnityPlayerApplication extends Application implements Configuration.Provider {
    @Override
    public void onCreate() {
        Log.d("CANative", "onCreate: CypherUnityPlayerApplication");
        super.onCreate();
        Log.d("CANative", "onCreate: CypherUnityPlayerApplication done");
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        Log.d("CANative", "getWorkManagerConfiguration: CypherUnityPlayerApplication");
        return new Configuration.Builder()
                .setMinimumLoggingLevel(android.util.Log.VERBOSE)
                .setInitializationExceptionHandler(throwable ->
                        AnalyticsUtility.logEx(new Exception("WorkManager init exception: ", throwable)))
                .setSchedulingExceptionHandler(throwable ->
                        AnalyticsUtility.logEx(new Exception("WorkManager schedule exception: ", throwable)))
                .build();
    }
}
