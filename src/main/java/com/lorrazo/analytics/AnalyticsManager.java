/*
 * Records analytics events two ways. Each event name is logged to Firebase Analytics. The event is
 * also written from a JSON template into its own file in an events directory, then handed to
 * EventDispatcher and, when flagged instant, posted on a background thread. The constructor
 * collects the hashed device id, app version, preferences and Firebase instances in separate
 * guarded steps, then calls Initialize. Initialize sends a one-time first-open event and an
 * app-open event, then starts a batch job thread. Any field the constructor fails to set stays
 * null, so the send path checks for it or catches the resulting exception.
 */
package com.lorrazo.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrazo.utility.Utility;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class AnalyticsManager
{
    /**
     * The same address is parsed by getRemoteUrl and passed as a string to
     * EventDispatcher.Dispatch for every event.
     */
    public static final String RemoteUrlAddress = "https://stats-server.example/post_event/";
    public static final String RemoteHost = "stats-server.example";

    /**
     * Lazily built by getRemoteUrl and shared by all instances, since it is static.
     */
    private static URL m_remoteUrl = null;

    private FirebaseAnalytics m_firebaseAnalytics;
    private FirebaseCrashlytics m_firebaseCrashlytics;

    private static final String TAG = "CANative";
    private String m_androidId;
    /**
     * Hash of the Android id, used as device_id in the Crashlytics key, the default Firebase event
     * parameter, the event JSON, the event id and the dispatch call.
     */
    private String m_androidIdMD5;
    private SharedPreferences m_sharedPreferences;
    private final Context m_activityContext;
    private final Context m_appContext;

    private String m_appVersion;
    /**
     * Stays 0 if the package lookup fails.
     */
    private int m_appBuildNumber;

    /**
     * Every %name% placeholder is replaced verbatim by SendEventInternal. %event_name% appears
     * twice, as the top-level key and as a field, and String.replace fills both. %timestamp% sits
     * unquoted, so it becomes a JSON number.
     */
    private static final String Template =
            "{\n" +
            "\"%event_name%\":[\n" +
            "{\n" +
            "\"game_id\":\"%game_id%\",\n" +
            "\"event_name\":\"%event_name%\",\n" +
            "\"event_id\":\"%event_id%\",\n" +
            "\"timestamp\":%timestamp%,\n" +
            "\"date\":\"%date%\",\n" +
            "\"app_version\":\"%app_version%\",\n" +
            "\"app_build_number\":\"%app_build_number%\",\n" +
            "\"device_id\":\"%device_id%\",\n" +
            "\"install_id\":\"native\",\n" +
            "\"session_id\":\"native\",\n" +
            "\"user_id\":\"native\",\n" +
            "\"is_editor\": 0,\n" +
            "\"platform\": \"Android\",\n" +
            "\"parameters\":[]\n" +
            "}\n" +
            "]\n" +
            "}";

    /**
     * Builds the URL only on first use and caches it. If parsing fails, the error is logged and
     * null is returned, and the next call tries again.
     */
    public static URL getRemoteUrl() {
        if (m_remoteUrl == null) {
            try {
                m_remoteUrl = new URL(RemoteUrlAddress);
            }
            catch(Exception ex) {
                ex.printStackTrace();
                AnalyticsUtility.logEx(new Exception("Failed to create remote URL: " + ex.getMessage(), ex));
            }
        }
        return m_remoteUrl;
    }

    public AnalyticsManager(Context activityContext, Context appContext)
    {
        //
        // NOTE: DO NOT enclose entire constructor body with try/catch block.
        // If anything throws, all objects should be NULL checked when used later.
        //

        this.m_activityContext = activityContext;
        this.m_appContext = appContext;

        // Crashlytics is fetched first so the next block can attach the device_id custom key to
        // it.
        try {
            this.m_firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            Log.d(TAG, "AnalyticsManager: Got crashlytics instance.");
        }
        catch (Exception ex){
            Log.e(TAG, "AnalyticsManager: Failed to get crashlytics instance. " + ex.getMessage());
        }

        // Must run before Initialize, which puts m_androidIdMD5 into the default event parameters.
        try {
            m_androidId = Utility.getAndroidId(appContext);
            m_androidIdMD5 = Utility.MD5(m_androidId);

            if (m_firebaseCrashlytics != null)
                m_firebaseCrashlytics.setCustomKey("device_id", m_androidIdMD5);
        }
        catch (Exception ex){
            ex.printStackTrace();
            Log.e(TAG, "AnalyticsManager: " + ex.getMessage());
            LogCrashlyticsException(ex);
        }

        try {
            m_firebaseAnalytics = FirebaseAnalytics.getInstance(m_appContext);
            m_firebaseAnalytics.setAnalyticsCollectionEnabled(true);

            // Grants both analytics and ad storage consent right after collection is enabled,
            // before any event is logged.
            HashMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> hashMap = new HashMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus>();
            hashMap.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            hashMap.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);

            m_firebaseAnalytics.setConsent(hashMap);
        }
        catch (Exception ex){
            ex.printStackTrace();
            Log.e(TAG, "AnalyticsManager: " + ex.getMessage());
            LogCrashlyticsException(ex);
        }

        try {
            // If this lookup fails, m_appVersion stays null. Later String.replace calls with that
            // null then throw NullPointerException, which SendEvent catches and logs, so no event
            // file is written.
            PackageInfo packageInfo = m_appContext.getPackageManager().getPackageInfo(m_appContext.getPackageName(), 0);
            m_appVersion = packageInfo.versionName;
            m_appBuildNumber = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException ex){
            ex.printStackTrace();
            Log.e(TAG, "AnalyticsManager: " + ex.getMessage());
            LogCrashlyticsException(ex);
        }

        try {
            m_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_appContext);
        }
        catch (Exception ex){
            Log.e(TAG, "AnalyticsManager: " + ex.getMessage());
            LogCrashlyticsException(ex);
        }

        // Runs last because it sends events that read every field set above.
        try {
            Initialize();
        }
        catch (Exception ex){
            Log.e(TAG, "AnalyticsManager: init ex. " + ex.getMessage());
            LogCrashlyticsException(ex);
        }
    }

    /**
     * A null Firebase instance is reported but does not stop the first-open and app-open events,
     * which still get written to files.
     */
    private void Initialize()
    {
        if (m_firebaseAnalytics != null) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("unity_device_id", m_androidIdMD5);
                m_firebaseAnalytics.setDefaultEventParameters(bundle);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, "Initialize: " + ex.getMessage());
                LogCrashlyticsException(ex);
            }
        }
        else {
            LogCrashlyticsException(new Exception("Native CypherAnalytics is null."));
        }

        try {
            if (m_sharedPreferences == null) {
                // This should never happen, but check anyway
                Log.e(TAG, "Initialize: shared preferences is null");
                LogCrashlyticsException(new Exception("shared preferences is null"));
            } else if (!m_sharedPreferences.contains("cypher_native_first_open")) {
                SharedPreferences.Editor editor = m_sharedPreferences.edit();
                editor.putString("cypher_native_first_open", "1");
                editor.apply();

                SendEvent("cypher_first_open", true);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Initialize: " + ex.getMessage());
            LogCrashlyticsException(ex);
        }

        // Sent on every construction, unlike first-open. BatchNow follows so the batch job starts
        // after these event files exist.
        SendEvent("cypher_app_open", true);
        BatchNow();
    }

    /**
     * Runs BatchAndSendJob on a new thread so the constructor never blocks on it.
     */
    private void BatchNow()
    {
        new Thread(new Runnable() {
            @Override
            public void run(){
                new BatchAndSendJob(m_appContext, true).run();
            }
        }).start();
    }

    /**
     * Reports through AnalyticsUtility.logEx, not m_firebaseCrashlytics, so it still works when
     * that field is null.
     */
    private void LogCrashlyticsException(Throwable ex) {
        AnalyticsUtility.logEx(ex);
    }

    private void SendFirebaseEvent(String eventName){
        if (m_firebaseAnalytics == null) {
            Log.e(TAG, "SendFirebaseEvent: firebase analytics is null. Event name: " + eventName);
            return;
        }

        m_firebaseAnalytics.logEvent(eventName, null);

        Log.d(TAG, "SendFirebaseEvent: " + eventName);
    }
    /**
     * Wraps SendEventInternal so that no exception from building or saving an event reaches the
     * constructor path.
     */
    private void SendEvent(String name, boolean instant) {
        try {
            SendEventInternal(name, instant);
        }
        catch (Exception ex) {
            Log.e(TAG, "SendEvent: " + ex.getMessage());
            LogCrashlyticsException(ex);
        }
    }

    /**
     * The Firebase send has its own guard, so a Firebase failure still lets the file-based event
     * be written.
     */
    private void SendEventInternal(String eventName, boolean instant) {
        try {
            // Send firebase event
            SendFirebaseEvent(eventName);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "SendEvent: Failed to send firebase event. Event name: " + eventName + ". Error: " + ex.getMessage());
            LogCrashlyticsException(ex);
        }

        // Send custom event
        String appVersion = m_appVersion;
        int appBuildNumber = m_appBuildNumber;
        String gameId = Utility.getBundleId() ;
        String deviceId = m_androidIdMD5;
        // The id is the same for every occurrence of an event on a device. For example, hash "abc"
        // and "cypher_app_open" give "abc_cypher_app_open".
        String eventId = deviceId + "_" + eventName;
        long timestamp = System.currentTimeMillis();

        // The date is the UTC calendar day in yyyy-MM-dd form, independent of the device time
        // zone.
        Date c = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = df.format(c);

        String eventTemplateFilled = Template
                .replace("%game_id%", gameId)
                .replace("%event_name%", eventName)
                .replace("%device_id%", deviceId)
                .replace("%event_id%", eventId)
                .replace("%timestamp%", String.valueOf(timestamp))
                .replace("%date%", date)
                .replace("%app_version%", appVersion)
                .replace("%app_build_number%", String.valueOf(appBuildNumber));

        Log.d(TAG, "SendEvent: " + eventTemplateFilled);

        // The millisecond timestamp separates repeated events of the same name, e.g.
        // cypher_analytics_cypher_app_open_1700000000000.txt.
        String fileName = "cypher_analytics_" + eventName + "_" + timestamp + ".txt";
        String appEventsDir = FileUtility.getEventsDir(m_appContext);

        if (appEventsDir == null) {
            AnalyticsUtility.logEx(new Exception("Failed to get events dir. " + eventName));
            return;
        }

        String path = appEventsDir + "/" + fileName;

        File appEventsDirFile = new File(appEventsDir);
        // Creates the events directory on first use. The return value is not needed, because
        // createNewFile below reports failure through an exception.
        appEventsDirFile.mkdirs();

        File file = new File(path);

        try {
            file.createNewFile();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "SendEvent: Failed to send event because file couldn't be created. Event name: " + eventName + ". Error: " + ex.getMessage());
            LogCrashlyticsException(ex);
            return;
        }

        BufferedWriter writer;
        try {
            // Writes UTF-8 through a 4096-character buffer. Opening the stream truncates any
            // existing content at this path.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8), 4096);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "SendEvent: Failed to send event because file couldn't be created. Event name: " + eventName + ". Error: " + ex.getMessage());
            LogCrashlyticsException(ex);
            return;
        }

        try {
            writer.write(eventTemplateFilled);
            writer.flush();
            writer.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "SendEvent: Failed to send event because file couldn't be written. Event name: " + eventName + ". Error: " + ex.getMessage());
            LogCrashlyticsException(ex);
            // Closes on the failure path too, so the file handle is released. Close errors are
            // ignored because the failure is already logged.
            try { writer.close(); } catch (Exception closeEx) { }
            return;
        }

        // The immediate post and the dispatch below both receive the same file path.
        if (instant)
            SendEventImmediate(path);

        Log.d(TAG, "SendEvent: Event saved to file. Event name: " + eventName + ". File path: " + path);

        EventDispatcher.Dispatch(
            128,
            eventName,
            AnalyticsManager.RemoteUrlAddress,
            m_androidIdMD5,
            "native_no_id_token",
            path, 0);
    }

    /**
     * Posts one event file on a new thread. The file is deleted only when the result type is
     * OKorNOK. Any other result leaves it on disk and logs the error.
     */
    private void SendEventImmediate(String eventFilePath){
        new Thread(new Runnable() {
            @Override
            public void run(){
                AnalyticsUtility.logD("SendEventImmediate: Sending event: " + eventFilePath);

                PostResult result = AnalyticsUtility.postEvent(m_appContext, eventFilePath);

                if (result.Type == PostResult.ResultType.OKorNOK) {
                    FileUtility.deleteFile(eventFilePath);
                }
                else {
                    AnalyticsUtility.logD("SendEventImmediate: Failed to send event. Error: " + result.getError());
                }
            }
        }).start();
    }
}
