package start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.lorrazo.TestDevice;
import com.lorrazo.analytics.BatchAndSendJob;
import com.lorrazo.analytics.CANativeEventDispatcher;
import com.lorrazo.analytics.FileUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import statsserver.StatsServer;

/**
 * The start: launches the app under Robolectric as Android does (the manifest's Application, then
 * its launcher activity through create, start and resume), twice on the same preferences, with the
 * stats server stand-in on this machine. The device's part and Unity's part are done here. After
 * each launch the main looper runs with real time until the app's pending work is done or
 * BOUND_MILLIS pass; then the app's log lines and what the server received are printed.
 *
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {
    private static final long BOUND_MILLIS = 30000;
    private static final List<String> TAGS = Arrays.asList("CANative", "CANativeDispatcher", "CypherDispatcher",
            "Cypher", "FirebaseAnalytics", "FirebaseCrashlytics");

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
                unity(activity);
                TestDevice.runUntil(() -> !pending(app), BOUND_MILLIS);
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

    /** Unity's part: what the game's C# scripts call. */
    private static void unity(Activity activity) {
    }

    private static boolean pending(Application app) {
        if (BatchAndSendJob.getIsRunning()) return true;
        if (TestDevice.count(FileUtility.getEventsDir(app)) + TestDevice.count(FileUtility.getBatchDir(app)) > 0) return true;
        try {
            for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosByTag(CANativeEventDispatcher.class.getName()).get()) {
                if (!work.getState().isFinished()) return true;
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
