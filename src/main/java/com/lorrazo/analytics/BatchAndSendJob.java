/*
 * Runs one pass of the periodic upload: groups loose event files into batch files of up to 25
 * events, then uploads each batch file with retries, unless built batch-only. A static slot
 * guarded by synchronized setRunning and unsetRunning lets one instance run at a time; a second
 * instance returns at once, and onStopped frees the slot. BatchUtility deletes each event file
 * only after its batch is written, and AnalyticsUtility.postEvent's result decides whether the
 * next batch is tried.
 */
package com.lorrazo.analytics;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;

import java.io.File;

public class BatchAndSendJob {
    /**
     * e.g. 60 event files give batches of 25, 25 and 10.
     */
    private static final int MAX_EVENTS_IN_BATCH = 25;
    /**
     * Batch files get the .gz suffix, which makes postEvent send a gzip Content-Encoding.
     */
    private static final boolean COMPRESSED = true;
    private final boolean m_batchOnly;
    private final Context m_context;

    /**
     * True while any instance holds the slot, not only this one.
     */
    public static boolean getIsRunning(){
        return s_instance != null;
    }
    /**
     * The single running instance or null; only changed inside the synchronized methods below.
     */
    private static BatchAndSendJob s_instance = null;
    /**
     * Re-entrant for the holder, so a second run() on the same instance still proceeds; returns
     * false only when another instance holds the slot.
     */
    private static synchronized boolean setRunning(BatchAndSendJob instance){
        if (s_instance != null && s_instance != instance) return false;
        s_instance = instance;
        return true;
    }

    /**
     * Clears the slot only if this instance holds it, so a late onStopped from an old instance
     * can't free a newer run's slot.
     */
    private static synchronized void unsetRunning(BatchAndSendJob instance){
        if (s_instance == null) return;
        if (s_instance == instance) s_instance = null;
    }

    public BatchAndSendJob(Context context) {
        m_context = context;
        m_batchOnly = false;
    }

    public BatchAndSendJob(Context context, boolean batchOnly) {
        m_context = context;
        m_batchOnly = batchOnly;
    }

    public ListenableWorker.Result run() {
        // A run rejected here reports success without touching any files.
        if (!setRunning(this)) {
            Log.d("CANative", "PeriodicJob: run: already running, aborting.");
            return success();
        }
        try {
            // The slot is released on both the normal and the exception path.
            ListenableWorker.Result res = runInternal();
            unsetRunning(this);
            return res;
        } catch (Exception e) {
            AnalyticsUtility.logEx(new Exception("PeriodicJob exception: " + e.getMessage(), e));
            unsetRunning(this);
            return success();
        }
    }

    private ListenableWorker.Result runInternal() {
        Log.d("CANative", "PeriodicJob: runInternal");
        if (m_batchOnly) batchEvents();
        else {
            // Batching first means events written since the last run are sent in this same pass.
            batchEvents();
            sendBatchedEvents();
        }
        return success();
    }

    private ListenableWorker.Result batchEvents() {
        try {
            Context appContext = getApplicationContext();
            if (appContext == null) {
                AnalyticsUtility.logEx(new Exception("PeriodicWork.batchEvents: appContext is null"));
                return failure();
            }
            String batchDir = FileUtility.getBatchDir(appContext);
            if (batchDir == null) {
                AnalyticsUtility.logEx(new Exception("PeriodicWork.batchEvents: batchDir is null"));
                return failure();
            }
            // Slices follow the order of this array, so each batch holds consecutive entries.
            String[] eventFiles = FileUtility.getEventFiles(appContext);
            int numFiles = eventFiles.length;
            if (numFiles == 0) {
                Log.d("CANative", "batchEvents: No events to batch");
                return success();
            } else {
                // Ceiling division: 60 files give 60 / 25 = 2, plus 1 for the remainder 10, so 3
                // batches; 50 files give exactly 2.
                int numBatches = numFiles / MAX_EVENTS_IN_BATCH;
                if (numFiles % MAX_EVENTS_IN_BATCH != 0) numBatches++;
                if (numBatches == 0) {
                    Log.d("CANative", "batchEvents: No new batches to create");
                    return success();
                }
                Log.d("CANative", "batchEvents: Batching " + numFiles + " events into "
                        + numBatches + " batches");
                for (int i = 0; i < numBatches; i++) {
                    int startIndex = i * MAX_EVENTS_IN_BATCH;
                    // 25 for full batches and the remainder for the last one, e.g. 60 − 50 = 10.
                    int count = i == numBatches - 1 ? numFiles - startIndex : MAX_EVENTS_IN_BATCH;
                    // The loop index is the uid suffix, so batches from this loop stay distinct
                    // even within one millisecond.
                    String batchFilePath = BatchUtility.generateBatchFilePath(batchDir, String.valueOf(i), COMPRESSED);
                    batchEvents(eventFiles, startIndex, count, batchFilePath);
                }
                Log.d("CANative", "batchEvents: successfully batched " + numFiles + " events into "
                        + numBatches + " batches");
                return success();
            }
        } catch (Exception e) {
            AnalyticsUtility.logEx(new Exception("PeriodicWork.batchEvents exception: " + e.getMessage(), e));
            return failure();
        }
    }

    /**
     * count is the number of paths copied starting at startIndex, and startIndex + count must not
     * exceed the array length.
     */
    private void batchEvents(String[] filePathsToBatch, int startIndex, int count, String batchFilePath) {
        // Copies the slice so BatchUtility gets only this batch's paths.
        String[] batchedFilePathsSlice = new String[count];
        System.arraycopy(filePathsToBatch, startIndex, batchedFilePathsSlice, 0, count);
        Log.d("CANative", "batchEvents: batchFilePath: " + batchFilePath + ", filePathsToBatch: " + String.join(", ", batchedFilePathsSlice));
        BatchUtility.batchEventsAndSave(batchedFilePathsSlice, batchFilePath, COMPRESSED);
    }

    private ListenableWorker.Result sendBatchedEvents() {
        try {
            Context appContext = getApplicationContext();
            if (appContext == null) {
                AnalyticsUtility.logEx(new Exception("PeriodicWork.sendBatchedEvents: appContext is null"));
                return failure();
            }
            String batchDir = FileUtility.getBatchDir(appContext);
            if (batchDir == null) {
                AnalyticsUtility.logEx(new Exception("PeriodicWork.sendBatchedEvents: batchDir is null"));
                return failure();
            }
            String[] batchedFilePaths = FileUtility.getBatchFiles(appContext);
            int numBatches = batchedFilePaths.length;
            if (numBatches == 0) {
                Log.d("CANative", "sendBatchedEvents: No batches to send");
                return success();
            } else {
                // Batch files created above are part of this listing, along with any left over
                // from earlier runs.
                for (int i = 0; i < numBatches; i++) {
                    String batchFilePath = batchedFilePaths[i];
                    try {
                        PostResult pr = sendBatchFile(appContext, batchFilePath);
                        // OKorNOK or FileErr moves on to the next batch; any other type stops the
                        // loop, leaving this batch and all later ones on disk for a later run.
                        if (pr.Type != PostResult.ResultType.OKorNOK && pr.Type != PostResult.ResultType.FileErr) {
                            AnalyticsUtility.logEx(new Exception("PeriodicWork.sendBatchedEvents: " + pr.Type + " (" + i + " / " + numBatches + ")", pr.Exception));
                            break;
                        }
                    } catch (Exception e) {
                        AnalyticsUtility.logEx(new Exception("PeriodicWork.sendBatchedEvents exception: " + e.getMessage(), e));
                    }
                }
            }
            return success();
        } catch (Exception e) {
            AnalyticsUtility.logEx(new Exception("PeriodicWork.batchEvents exception: " + e.getMessage(), e));
            return failure();
        }
    }

    /**
     * Posts up to 5 times and waits 5 s after each failed post, including the last one. An
     * interrupt during the wait is printed, ends the tries and stays set on the thread. In the
     * worst case, with 240 s of connection timeouts per post, this takes about 5 × 245 s.
     */
    private PostResult sendBatchFile(Context appContext, String batchFilePath) {
        // try up to 5 times, 5 seconds apart between tries. Stop when sent
        boolean isCompressed = batchFilePath.endsWith(".gz");
        // Starts as ConnectionErr so the loop below posts at least once.
        PostResult pr = new PostResult(PostResult.ResultType.ConnectionErr, null, null);
        int maxTries = 5;
        long size;
        try {
            File file = new File(batchFilePath);
            // File.length returns 0 instead of throwing for a missing file, so this mostly feeds
            // the log line.
            size = file.length();
        } catch (Exception e) {
            AnalyticsUtility.logEx(new Exception("sendBatchFile: " + e.getMessage(), e));
            return PostResult.fileErr(e);
        }
        Log.d("CANative", "sendBatchFile: batchFilePath: " + batchFilePath + ", size: " + size + ", maxTries: " + maxTries + ", compressed: " + isCompressed);
        int tries = 0;
        while (pr.Type != PostResult.ResultType.OKorNOK) {
            tries++;
            // After five failed posts tries reaches 6 here, so the failure log below reports 6/5.
            if (tries > maxTries) break;
            pr = AnalyticsUtility.postEvent(appContext, batchFilePath);
            if (pr.Type != PostResult.ResultType.OKorNOK) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (pr.Type == PostResult.ResultType.OKorNOK) {
            Log.d("CANative", "sendBatchFile: successfully sent batch file in try " + tries + "/" + maxTries + ": " + batchFilePath);
            // postEvent already deletes the file on OKorNOK, so this is a second delete of the
            // same path.
            FileUtility.deleteFile(batchFilePath);
        } else {
            Log.d("CANative", "sendBatchFile: failed to send batch file in try " + tries + "/" + maxTries + ": " + batchFilePath);
            AnalyticsUtility.logEx(new Exception("PeriodicWork.sendBatchFile failure after retries: " + pr.Exception, pr.Exception));
        }
        return pr;

    }

    void onStopped() {
        // Frees the slot without waiting for run() to return, so a new instance can start while
        // this one is still working.
        unsetRunning(this);
    }

    private ListenableWorker.Result success() {
        return ListenableWorker.Result.success();
    }

    private ListenableWorker.Result failure() {
        return ListenableWorker.Result.success();
    }

    private Context getApplicationContext() {
        // Returns the constructor's Context as given; the null checks in both passes test this
        // value.
        return m_context;
    }
}
