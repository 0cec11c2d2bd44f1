/*
 * Drives the batch-and-send path against a local stats server: event files in the events folder
 * are grouped into gzip batch files in the batch folder, which are then posted and deleted. The
 * tests reach it in three ways: through scheduled workers released by the work-testing TestDriver,
 * through the Unity schedule after a launch, and through BatchAndSendJob directly. They check
 * batch sizes, which bad files are dropped or kept, how sending reacts to file, refused and
 * connection errors, and that only one job runs at a time.
 */
package com.lorrazo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.lorrazo.TestDevice;
import com.unity3d.player.CypherUnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import statsserver.StatsServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BatchAndSendTest {
    private Application m_app;
    private StatsServer m_server;

    @Before
    public void setUp() throws Exception {
        m_app = TestDevice.setUp();
        TestDevice.useTestWorkManager(m_app);
        m_server = StatsServer.start();
    }

    @After
    public void tearDown() {
        m_server.stop();
    }

    @Test
    public void scheduledPeriodicWorkerBatchesAndSendsEveryEventFile() throws Exception {
        writeEvent("level_up", 1);
        writeEvent("level_up", 2);
        writeEvent("purchase", 3);

        PeriodicWorkUtility.scheduleNow(m_app);
        runScheduled("CAPeriodicBatchAndSendWorker");

        assertTrue(TestDevice.runUntil(() -> m_server.events().size() == 3, 20000));
        // names() sorts, so this holds whatever order the batches were sent in; both folders being
        // empty means the batch files were deleted after delivery.
        assertEquals(Arrays.asList("level_up", "level_up", "purchase"), names());
        assertEquals(0, TestDevice.count(FileUtility.getEventsDir(m_app)) + TestDevice.count(FileUtility.getBatchDir(m_app)));
    }

    @Test
    public void chargingWorkerRunsTheJob() throws Exception {
        writeEvent("charging", 1);
        PeriodicWorkUtility.scheduleNow(m_app);
        runScheduled("CAChargingWorker");
        assertTrue(TestDevice.runUntil(() -> names().equals(Arrays.asList("charging")), 20000));
    }

    @Test
    public void scheduleFromUnityRunsTheJobOnAThreadLater() throws Exception {
        Robolectric.buildActivity(CypherUnityPlayerActivity.class).setup();
        // The launch's own batch job (BatchNow) has run and let go of the slot.
        assertTrue(TestDevice.runUntil(() -> !BatchAndSendJob.getIsRunning() && ShadowLog.getLogsForTag("CANative").stream()
                .anyMatch(item -> item.msg.equals("PeriodicJob: runInternal")), 20000));
        String path = writeEvent("from_unity", System.currentTimeMillis());

        PeriodicWorkUtility.scheduleFromUnity();
        // Right after scheduling, the file is still there: the job does not run inside this call.
        assertTrue(new File(path).exists());

        assertTrue(TestDevice.runUntil(() -> names().contains("from_unity") && !new File(path).exists(), 20000));
    }

    @Test
    public void batchingMakesGzipBatchesOfAtMost25EventsGroupedByName() throws Exception {
        // Modified times follow i, so files go into batches oldest first. i 0..24 give 13 even and
        // 12 odd, 25..49 give 12 and 13, and 50..59 give 5 and 5, which is what the shapes below
        // expect.
        for (int i = 0; i < 60; i++) writeEvent(i % 2 == 0 ? "even" : "odd", i);

        // With the true flag the batches stay in the batch folder here, unsent, so they can be
        // opened below.
        new BatchAndSendJob(m_app, true).run();

        File[] batches = new File(FileUtility.getBatchDir(m_app)).listFiles();
        // Sorted by the part of the name after the last underscore, which puts the three batches
        // in the order the shape list expects.
        Arrays.sort(batches, (a, b) -> a.getName().substring(a.getName().lastIndexOf('_'))
                .compareTo(b.getName().substring(b.getName().lastIndexOf('_'))));
        List<String> shapes = new ArrayList<>();
        for (File batch : batches) {
            try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(batch))) {
                JSONObject events = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                shapes.add("even=" + events.getJSONArray("even").length() + " odd=" + events.getJSONArray("odd").length());
            }
        }
        assertEquals(Arrays.asList("even=13 odd=12", "even=12 odd=13", "even=5 odd=5"), shapes);
        assertEquals(0, TestDevice.count(FileUtility.getEventsDir(m_app)));
    }

    @Test
    public void batchingDeletesUnparsableFilesKeepsUnreadableOnesAndWritesNothingWhenNoneIsHandled() throws Exception {
        File unparsable = new File(FileUtility.getEventsDir(m_app), "unparsable.txt");
        FileUtility.writeFile(unparsable.getPath(), "not json", false);
        File unreadable = new File(FileUtility.getEventsDir(m_app), "unreadable.txt");
        // A dangling link: it exists as a folder entry but cannot be read.
        Files.createSymbolicLink(unreadable.toPath(), new File(m_app.getCacheDir(), "nowhere").toPath());

        new BatchAndSendJob(m_app, true).run();

        assertFalse(unparsable.exists());
        assertTrue(Files.isSymbolicLink(unreadable.toPath()));
        assertEquals(0, TestDevice.count(FileUtility.getBatchDir(m_app)));
    }

    @Test
    public void batchingKeepsTheEventFilesWhenTheBatchCannotBeWritten() throws Exception {
        String path = writeEvent("kept", 1);
        // The batch folder's path is taken by a plain file, so the batch file cannot be written.
        File batchDir = new File(FileUtility.getBatchDir(m_app));
        // The parent must exist for createNewFile to succeed.
        batchDir.getParentFile().mkdirs();
        batchDir.createNewFile();

        new BatchAndSendJob(m_app, true).run();

        // Writing the batch failed, so the event file must survive for a later run.
        assertTrue(new File(path).exists());
    }

    @Test
    public void sendingMovesOnPastAFileErrorAndCountsNokAsDelivered() throws Exception {
        // A batch that cannot be read (a dangling link, the oldest): a file error after 5 tries.
        File unreadable = new File(FileUtility.getBatchDir(m_app), "batch_0_0.gz");
        unreadable.getParentFile().mkdirs();
        // File.lastModified follows the link and gives 0 for a missing target, which makes this
        // entry the oldest.
        Files.createSymbolicLink(unreadable.toPath(), new File(m_app.getCacheDir(), "nowhere").toPath());
        String refused = batch("batch_1_0.gz", "not json", 1000);
        String sent = batch("batch_2_0.gz", "{\"sent\":[{\"event_name\":\"sent\"}]}", 2000);

        // Without the flag the job sends. The link fails first, then the NOK batch and the good
        // batch are each sent and deleted, oldest first.
        new BatchAndSendJob(m_app).run();

        assertEquals(Arrays.asList("sent"), names());
        assertFalse(new File(refused).exists());
        assertFalse(new File(sent).exists());
        assertTrue(Files.isSymbolicLink(unreadable.toPath()));
    }

    @Test
    public void connectionErrorStopsSendingAndOnlyOneJobRunsAtATime() throws Exception {
        // With the server down, the first post fails to connect.
        m_server.stop();
        String first = batch("batch_1_0.gz", "{\"a\":[{}]}", 1000);
        String second = batch("batch_2_0.gz", "{\"b\":[{}]}", 2000);
        // This job runs on its own thread so the test can act while it holds the slot; the loop
        // below waits until it has taken it.
        BatchAndSendJob running = new BatchAndSendJob(m_app);
        Thread thread = new Thread(running::run);
        thread.start();
        while (!BatchAndSendJob.getIsRunning()) Thread.sleep(10);

        // A second job while the first holds the slot does nothing; onStopped frees the slot.
        String late = writeEvent("late", System.currentTimeMillis());
        new BatchAndSendJob(m_app, true).run();
        assertTrue(new File(late).exists());
        // Frees the slot while the first thread is still running, so the next job can batch the
        // late file.
        running.onStopped();
        new BatchAndSendJob(m_app, true).run();
        assertFalse(new File(late).exists());

        // Both batches stay: the first failed to connect, and the second was never attempted,
        // since no send log line names it.
        thread.join(60000);
        assertTrue(new File(first).exists());
        assertTrue(new File(second).exists());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CANative")) {
            assertFalse(item.msg.startsWith("sendBatchFile: batchFilePath: " + second));
        }
        // A fresh server, so that tearDown's stop acts on a running one.
        m_server = StatsServer.start();
    }

    private String writeEvent(String name, long modified) throws Exception {
        // The nano time keeps each file name unique.
        File file = new File(FileUtility.getEventsDir(m_app), "cypher_analytics_" + name + "_" + modified + "_" + System.nanoTime() + ".txt");
        FileUtility.writeFile(file.getPath(), "{\"" + name + "\":[{\"event_name\":\"" + name + "\"}]}", false);
        // modified counts whole seconds past 1,000,000 ms: modified 3 gives 1,003,000, so larger
        // values are newer.
        file.setLastModified(1_000_000L + modified * 1000);
        return file.getPath();
    }

    private String batch(String name, String content, long modified) throws Exception {
        File file = new File(FileUtility.getBatchDir(m_app), name);
        // Written with writeFile's flag set, as for every .gz file in these tests, then given its
        // own modified time to fix the send order.
        FileUtility.writeFile(file.getPath(), content, true);
        file.setLastModified(modified);
        return file.getPath();
    }

    private void runScheduled(String tag) throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(m_app).getWorkInfosByTag(tag).get();
        // Exactly one work item must carry the tag; marking its constraints and initial delay as
        // met lets the test WorkManager run it.
        assertEquals(1, work.size());
        UUID id = work.get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(m_app);
        driver.setAllConstraintsMet(id);
        driver.setInitialDelayMet(id);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (StatsServer.Event event : m_server.events()) names.add(event.name);
        // Sorted so that comparisons ignore the order in which events arrived.
        names.sort(null);
        return names;
    }
}
