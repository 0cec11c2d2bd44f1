package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Vibrator;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.lorrazo.TestDevice;
import com.lorrazo.analytics.AnalyticsManager;
import com.lorrazo.analytics.BatchAndSendJob;
import com.lorrazo.analytics.CANativeEventDispatcher;
import com.lorrazo.analytics.EventDispatcher;
import com.lorrazo.analytics.FileUtility;
import com.lorrazo.analytics.PeriodicWorkUtility;
import com.lorrazo.unity.CypherVibrator;
import com.lorrazo.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import statsserver.StatsServer;

/**
 * The start: launches the app under Robolectric as Android does (the manifest's Application, then
 * its launcher activity through create, start and resume), twice on the same preferences, with the
 * stats server stand-in on this machine. The device's part and Unity's part are done here. After
 * the launch, and again after each step of Unity's part, the main looper runs with real time
 * until the app's pending work is done (no event or batch file left, no batch job or dispatch
 * worker running) or BOUND_MILLIS pass; then the app's log lines and what the server received
 * are printed.
 *
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {
    private static final long BOUND_MILLIS = 30000;
    private static final List<String> TAGS = Arrays.asList("CANative", "CANativeDispatcher", "CypherDispatcher",
            "Cypher", "FirebaseAnalytics", "FirebaseCrashlytics", "UnityPlayer");

    @Test
    public void start() throws Exception {
        StatsServer server = StatsServer.start();
        try {
            Application app = TestDevice.setUp();
            int seen = 0;
            for (int launch = 1; launch <= 2; launch++) {
                System.out.println("=== Launch " + launch);
                Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
                TestDevice.runUntil(() -> !pending(app), BOUND_MILLIS);
                // The game's scripts run once the engine has started: Unity's part, a step at a time.
                unityDispatch(activity);
                TestDevice.runUntil(() -> !pending(app), BOUND_MILLIS);
                unityBatch(activity);
                TestDevice.runUntil(() -> !pending(app), BOUND_MILLIS);
                unityVibrate(activity);
                printLogs();
                List<StatsServer.Event> received = server.events();
                System.out.println("Stats server received " + (received.size() - seen) + " events in launch " + launch + ":");
                for (StatsServer.Event event : received.subList(seen, received.size())) System.out.println("  " + event);
                seen = received.size();
                System.out.println("Left in " + FileUtility.DispatchQueueFolder + ": " + TestDevice.count(FileUtility.getEventsDir(app))
                        + ", in " + FileUtility.BatchFolder + ": " + TestDevice.count(FileUtility.getBatchDir(app)));
            }
        } finally {
            server.stop();
        }
    }

    /** Unity's part for event dispatch: a custom event file handed to the dispatcher. */
    private static void unityDispatch(Activity activity) throws Exception {
        String path = writeEvent(activity, "unity_dispatch_example");
        EventDispatcher.Dispatch(64, "unity_dispatch_example", AnalyticsManager.RemoteUrlAddress,
                Utility.getAndroidIdMD5(activity), "unity_id_token", path);
    }

    /** Unity's part for batch and send: events left for the batch, then Unity's schedule (a job 2 s later). */
    private static void unityBatch(Activity activity) throws Exception {
        writeEvent(activity, "unity_batch_example_a");
        writeEvent(activity, "unity_batch_example_a");
        writeEvent(activity, "unity_batch_example_b");
        PeriodicWorkUtility.scheduleFromUnity();
    }

    /** Unity's part for vibration and haptic feedback. */
    private static void unityVibrate(Activity activity) {
        CypherVibrator.Initialize();
        CypherVibrator.VibrateTransient(120, 300);
        printVibrator(activity, "VibrateTransient(120, 300)");
        CypherVibrator.VibrateWaveform(new long[] {0, 80, 40, 80}, new int[] {0, 255, 0, 128}, -1);
        printVibrator(activity, "VibrateWaveform({0, 80, 40, 80}, {0, 255, 0, 128}, -1)");
        CypherVibrator.VibrateKeyboardTap();
    }

    /** What the device's vibrator did: its last vibration's length and steps (amplitude 0..1, or -1 for the default). */
    private static void printVibrator(Activity activity, String call) {
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        System.out.println("Vibrator after " + call + ": vibrating=" + vibrator.isVibrating() + " for " + vibrator.getMilliseconds()
                + " ms, steps " + ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments"));
    }

    /** Writes one custom event file in the Template shape, as the game's scripts do. */
    private static String writeEvent(Activity activity, String name) throws Exception {
        String deviceId = Utility.getAndroidIdMD5(activity);
        JSONObject event = new JSONObject().put("game_id", Utility.getBundleId()).put("event_name", name)
                .put("event_id", deviceId + "_" + name).put("timestamp", System.currentTimeMillis())
                .put("date", "2026-12-16").put("app_version", "1.22b883").put("app_build_number", "883")
                .put("device_id", deviceId).put("install_id", "unity").put("session_id", "unity").put("user_id", "unity")
                .put("is_editor", 0).put("platform", "Android").put("parameters", new JSONArray());
        String path = FileUtility.getEventsDir(activity) + "/unity_" + name + "_" + System.nanoTime() + ".txt";
        FileUtility.writeFile(path, new JSONObject().put(name, new JSONArray().put(event)).toString(), false);
        return path;
    }

    private static boolean pending(Application app) {
        if (BatchAndSendJob.getIsRunning()) return true;
        if (TestDevice.count(FileUtility.getEventsDir(app)) + TestDevice.count(FileUtility.getBatchDir(app)) > 0) return true;
        try {
            for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosByTag(CANativeEventDispatcher.class.getName()).get()) {
                if (work.getState() == WorkInfo.State.RUNNING) return true;
            }
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void printLogs() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (!TAGS.contains(item.tag)) continue;
            System.out.println("VDIWEA".charAt(item.type - 2) + "/" + item.tag + ": " + item.msg
                    + (item.throwable == null ? "" : " " + item.throwable));
        }
        ShadowLog.clear();
    }
}
