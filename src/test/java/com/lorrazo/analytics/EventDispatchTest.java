/*
 * Tests the per-event dispatch path against a local stats server and a second local HTTPS server
 * that answers 200 with an unexpected body. EventDispatcher.Dispatch must enqueue one
 * CANativeEventDispatcher work item, which posts the file and deletes it. Each worker is also run
 * directly with a chosen run attempt count, to pin down when it retries and when it gives up. The
 * test also checks CANativeVolleyRequest's own retry loop, the Volley priority chosen from the
 * channel, and the different limits of the synchronous EventDispatchWorker.
 */
package com.lorrazo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.TestDriver;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.lorrazo.TestDevice;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unity3d.player.CypherUnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import statsserver.StatsServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EventDispatchTest {
    /**
     * The app's own remote address, which the stats server answers during these tests.
     */
    private static final String URL = AnalyticsManager.RemoteUrlAddress;
    /** A host that the JVM's hosts file does not name: a connection error. */
    private static final String UNKNOWN_HOST_URL = "https://unknown.example/post_event/";
    /** A server that answers 200 with neither "OK" nor "NOK": an other error. */
    private static final String BUSY_URL = "https://stats-server.example:8443/post_event/";

    private Application m_app;
    private StatsServer m_server;
    private HttpsServer m_busyServer;

    @Before
    public void setUp() throws Exception {
        m_app = TestDevice.setUp();
        TestDevice.useTestWorkManager(m_app);
        m_server = StatsServer.start();
        // Listens on port 8443, the port that BUSY_URL names.
        m_busyServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
        m_busyServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        m_busyServer.createContext("/", exchange -> {
            // A JSON string, quotes included, that is neither OK nor NOK.
            byte[] body = "\"BUSY\"".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        m_busyServer.start();
    }

    @After
    public void tearDown() {
        m_server.stop();
        // Stops at once, without waiting for open exchanges.
        m_busyServer.stop(0);
    }

    @Test
    public void dispatchPostsTheEventFileToTheServerAndDeletesIt() throws Exception {
        Robolectric.buildActivity(CypherUnityPlayerActivity.class).setup();
        String path = eventFile("unity_dispatch_test");
        // Work already queued by the launch, so the new item from Dispatch can be told apart
        // below.
        List<UUID> before = dispatcherWork();
        // The launch dispatched its app-open events with the values in Dispatch's order.
        List<String> launched = new ArrayList<>();
        for (UUID launchedId : before) {
            // The input values are read from WorkManager's own work database by id.
            Data input = WorkManagerImpl.getInstance(m_app).getWorkDatabase().workSpecDao().getWorkSpec(launchedId.toString()).input;
            assertEquals(URL, input.getString("url"));
            assertTrue(input.getString("filePath").contains(input.getString("eventName")));
            launched.add(input.getString("eventName"));
        }
        launched.sort(null);
        assertEquals(List.of("cypher_app_open", "cypher_first_open"), launched);

        // Channel 64 is the channel that the priority test maps to IMMEDIATE.
        EventDispatcher.Dispatch(64, "unity_dispatch_test", URL, "device", "unity_token", path);

        List<UUID> after = dispatcherWork();
        after.removeAll(before);
        assertEquals(1, after.size());
        UUID id = after.get(0);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(m_app);
        // The test WorkManager runs the item only once its constraints and initial delay are
        // marked as met.
        driver.setAllConstraintsMet(id);
        driver.setInitialDelayMet(id);
        assertTrue(TestDevice.runUntil(() -> state(id) == WorkInfo.State.SUCCEEDED, 20000));
        assertFalse(new File(path).exists());
        StatsServer.Event event = m_server.events().stream()
                .filter(e -> e.name.equals("unity_dispatch_test")).findFirst().get();
        // The token given to Dispatch reaches the server as the event's firebaseKey.
        assertEquals("unity_token", event.firebaseKey);
    }

    @Test
    public void dispatcherDeletesOnAReplyAndGivesUpOnlyAfterItsRunLimits() throws Exception {
        // A body the server refuses gets "NOK": delivered all the same.
        String refused = eventFile("refused");
        FileUtility.writeFile(refused, "not json", false);
        assertEquals(Result.success(), runDispatcher(URL, refused, 0));
        assertFalse(new File(refused).exists());

        // A missing file: a file error, retried until run 3.
        String missing = m_app.getCacheDir() + "/missing.txt";
        // Success here means the worker gives up, not that anything was sent; the missing file has
        // nothing to delete.
        assertEquals(Result.retry(), runDispatcher(URL, missing, 2));
        assertEquals(Result.success(), runDispatcher(URL, missing, 3));

        // A connection error retries with no limit.
        String kept = eventFile("kept");
        assertEquals(Result.retry(), runDispatcher(UNKNOWN_HOST_URL, kept, 50));
        assertTrue(new File(kept).exists());

        // Other errors give up at run 8 and delete the file.
        assertEquals(Result.retry(), runDispatcher(BUSY_URL, kept, 7));
        assertTrue(new File(kept).exists());
        assertEquals(Result.success(), runDispatcher(BUSY_URL, kept, 8));
        assertFalse(new File(kept).exists());
    }

    @Test
    public void dispatcherSendsAGzipFileAsGzip() throws Exception {
        String path = m_app.getCacheDir() + "/batch_1_0.gz";
        // Written compressed through writeFile's flag; the server reports its event, so the
        // compressed body was posted in a form it decoded.
        FileUtility.writeFile(path, "{\"zipped\":[{\"event_name\":\"zipped\"}]}", true);
        assertEquals(Result.success(), runDispatcher(URL, path, 0));
        assertEquals("zipped", m_server.events().get(0).name);
    }

    @Test
    public void stoppedDispatcherCompletesNothing() throws Exception {
        CANativeEventDispatcher worker = dispatcher(UNKNOWN_HOST_URL, eventFile("stopped"), 0);
        com.google.common.util.concurrent.ListenableFuture<Result> future = worker.startWork();
        worker.onStopped();
        // A condition that never holds, so this only runs the main looper for the full 4 s; the
        // false it returns is ignored.
        TestDevice.runUntil(() -> false, 4000);
        assertFalse(future.isDone());
    }

    @Test
    public void volleyRequestRetriesUpToFourTriesUnlessRefused() {
        String missing = m_app.getCacheDir() + "/missing.txt";
        List<String> calls = new ArrayList<>();
        // With onRetry answering true, the request makes four tries and reports retries 1 to 3
        // before the final FileErr result.
        new CANativeVolleyRequest(m_app, callback(calls, true), URL, "device", "token", missing, "e", 0).send();
        assertEquals(List.of("retry 1/4", "retry 2/4", "retry 3/4", "result FileErr"), calls);

        calls.clear();
        // Answering false to the first onRetry ends the loop at once and reports the result.
        new CANativeVolleyRequest(m_app, callback(calls, false), URL, "device", "token", missing, "e", 0).send();
        assertEquals(List.of("retry 1/4", "result FileErr"), calls);
    }

    @Test
    public void volleyPriorityComesFromTheChannel() throws Exception {
        String path = eventFile("priority");
        List<Request.Priority> priorities = new ArrayList<>();
        RequestQueue queue = VolleyManager.getInstance(m_app).getRequestQueue();
        // Records each request's priority when the shared queue accepts it.
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) priorities.add(request.getPriority());
        };
        queue.addRequestEventListener(listener);
        CANativeVolleyRequest callback = new CANativeVolleyRequest(m_app, callback(new ArrayList<>(), false), URL, "d", "token", path, "e", 0);
        // Both requests use the same file and callback, and only the channel differs: 64 gives
        // IMMEDIATE and 63 gives LOW.
        AnalyticsUtility.postEventVolley(callback, m_app, URL, path, "d", "token", 64);
        AnalyticsUtility.postEventVolley(callback, m_app, URL, path, "d", "token", 63);
        // Removed right away, so the listener does not outlive the test on the shared queue.
        queue.removeRequestEventListener(listener);
        assertEquals(List.of(Request.Priority.IMMEDIATE, Request.Priority.LOW), priorities);
    }

    @Test
    public void eventDispatchWorkerRetriesAndGivesUpByItsRunLimits() throws Exception {
        String sent = eventFile("sync_sent");
        // doWork returns only after the post, so the server already holds the event.
        assertEquals(Result.success(), runSyncWorker(URL, sent, 0));
        assertEquals("sync_sent", m_server.events().get(0).name);

        String kept = eventFile("sync_kept");
        assertEquals(Result.retry(), runSyncWorker(UNKNOWN_HOST_URL, kept, 50));

        String missing = m_app.getCacheDir() + "/missing.txt";
        // This worker's limits differ from CANativeEventDispatcher's: a file error gives up at run
        // 5 rather than 3, and an other error at run 10 rather than 8.
        assertEquals(Result.retry(), runSyncWorker(URL, missing, 4));
        assertEquals(Result.success(), runSyncWorker(URL, missing, 5));

        assertEquals(Result.retry(), runSyncWorker(BUSY_URL, kept, 9));
        assertTrue(new File(kept).exists());
        assertEquals(Result.success(), runSyncWorker(BUSY_URL, kept, 10));
        assertFalse(new File(kept).exists());
    }

    private String eventFile(String name) throws Exception {
        // Placed in the cache folder rather than the events folder that the batch job empties, so
        // only the call under test handles it.
        String path = m_app.getCacheDir() + "/" + name + ".txt";
        FileUtility.writeFile(path, "{\"" + name + "\":[{\"event_name\":\"" + name + "\"}]}", false);
        return path;
    }

    private List<UUID> dispatcherWork() throws Exception {
        List<UUID> ids = new ArrayList<>();
        // Work is found by using the dispatcher's class name as its tag.
        for (WorkInfo info : WorkManager.getInstance(m_app).getWorkInfosByTag(CANativeEventDispatcher.class.getName()).get()) {
            ids.add(info.getId());
        }
        return ids;
    }

    private WorkInfo.State state(UUID id) {
        // Checked exceptions from the future are wrapped, so this can be called inside a
        // BooleanSupplier.
        try {
            return WorkManager.getInstance(m_app).getWorkInfoById(id).get().getState();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Data input(String url, String path) {
        // Same keys as the input of Dispatch's work, with a fixed device, token and event name and
        // channel 64.
        return new Data.Builder().putString("url", url).putString("deviceId", "device").putString("idToken", "token")
                .putString("filePath", path).putString("eventName", "e").putInt("channel", 64).build();
    }

    private CANativeEventDispatcher dispatcher(String url, String path, int runAttemptCount) {
        // setRunAttemptCount starts the worker as if it had already run that many times, so its
        // limits are reached without real retries.
        return TestListenableWorkerBuilder.from(m_app, CANativeEventDispatcher.class)
                .setInputData(input(url, path)).setRunAttemptCount(runAttemptCount).build();
    }

    private Result runDispatcher(String url, String path, int runAttemptCount) throws Exception {
        ListenableWorker worker = dispatcher(url, path, runAttemptCount);
        com.google.common.util.concurrent.ListenableFuture<Result> future = worker.startWork();
        // Volley's reply reaches the worker through the main looper, so the looper is pumped until
        // the future is done, for up to 60 s.
        assertTrue(TestDevice.runUntil(future::isDone, 60000));
        return future.get();
    }

    private Result runSyncWorker(String url, String path, int runAttemptCount) {
        // doWork is called directly, so the result comes back synchronously.
        return TestWorkerBuilder.from(m_app, EventDispatchWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(input(url, path)).setRunAttemptCount(runAttemptCount).build().doWork();
    }

    private static CANativeRequestCallback callback(List<String> calls, boolean allowRetries) {
        return new CANativeRequestCallback() {
            @Override
            public boolean onRetry(int tries, int maxTries) {
                calls.add("retry " + tries + "/" + maxTries);
                return allowRetries;
            }

            @Override
            public void onResult(PostResult result) {
                calls.add("result " + result.Type);
            }
        };
    }
}
