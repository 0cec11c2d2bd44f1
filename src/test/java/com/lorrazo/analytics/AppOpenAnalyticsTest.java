/*
 * Checks the first two launches of the activity on one install. The first must deliver both
 * app-open events to the local stats server, and every event must carry the device's hashed id,
 * the build values and the bundle id. The second must log only an app-open to the
 * FirebaseAnalytics tag, with no first-open.
 */
package com.lorrazo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorrazo.TestDevice;
import com.unity3d.player.CypherUnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import statsserver.StatsServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppOpenAnalyticsTest {
    private StatsServer m_server;

    @Before
    public void startServer() throws Exception {
        m_server = StatsServer.start();
    }

    @After
    public void stopServer() {
        m_server.stop();
    }

    @Test
    public void launchSendsAppOpenEventsToTheServerAndFirstOpenOncePerInstall() throws Exception {
        Application app = TestDevice.setUp();
        TestDevice.useTestWorkManager(app);
        Robolectric.buildActivity(CypherUnityPlayerActivity.class).setup();

        // Waits up to 20 s for both names on the server and an empty events folder, so every
        // dispatched file has been handled before the fields are checked.
        assertTrue(TestDevice.runUntil(() -> names().containsAll(Arrays.asList("cypher_first_open", "cypher_app_open"))
                && TestDevice.count(FileUtility.getEventsDir(app)) == 0, 20000));
        // Recomputes the expected id from the test ANDROID_ID with the same MD5 recipe,
        // independently of Utility.
        String deviceId = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(TestDevice.ANDROID_ID.getBytes(StandardCharsets.UTF_8))));
        for (StatsServer.Event event : m_server.events()) {
            assertEquals(deviceId, event.fields.getString("device_id"));
            assertEquals(deviceId + "_" + event.name, event.fields.getString("event_id"));
            assertEquals("1.22b883", event.fields.getString("app_version"));
            assertEquals("883", event.fields.getString("app_build_number"));
            assertEquals("com.lorrazo.cityclash", event.fields.getString("game_id"));
        }

        ShadowLog.clear();
        // The second launch shares the first one's stored app state, so first-open must not
        // repeat. The log is read straight after setup, so the event must be logged during the
        // launch itself.
        Robolectric.buildActivity(CypherUnityPlayerActivity.class).setup();
        List<String> firebaseEvents = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith("logEvent: ")) firebaseEvents.add(item.msg);
        }
        assertEquals(Arrays.asList("logEvent: cypher_app_open {unity_device_id=" + deviceId + "}"), firebaseEvents);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (StatsServer.Event event : m_server.events()) names.add(event.name);
        return names;
    }
}
