/*
 * Merges single-event JSON files into one batch JSON file and deletes the merged inputs.
 * batchEvents parses each file, takes its first key as the event name and gathers entries of the
 * same name into one array, marking in logReady which inputs were handled. batchEventsAndSave
 * writes the result, optionally compressed, and deletes the marked inputs only after the write
 * succeeded.
 */
package com.lorrazo.analytics;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BatchUtility {

    public static String generateBatchFilePath(String batchDir, String batchUID, boolean compress) {
        // e.g. directory D, time T and uid 2 with compression give D/batch_T_2.gz.
        return batchDir + "/batch_" + AnalyticsUtility.getTimestamp() + "_" + batchUID + (compress ? ".gz" : ".txt");
    }

    // Batch events together in JSON, grouped by each event's top-level key; marks handled files in logReady
    public static String batchEvents(String[] eventFilePaths, boolean[] logReady) {
        JSONObject batchedEvents = new JSONObject();
        for (int i = 0; i < eventFilePaths.length; i++) {
            String eventFilePath = eventFilePaths[i];
            String contents = null;
            byte[] data;
            try {
                data = FileUtility.readFile(eventFilePath);
            } catch (Exception e) {
                AnalyticsUtility.logEx(new Exception("EventBatchUtility.batchEvents failed to load file (" + eventFilePath + "): ", e));
                continue;
            }
            JSONObject eventObj;
            try {
                contents = new String(data, StandardCharsets.UTF_8);
                eventObj = new JSONObject(contents);
            } catch (JSONException e) {
                AnalyticsUtility.logEx(new Exception("EventBatchUtility.batchEvents failed to parse json (" + eventFilePath + "). Contents: " + contents, e));
                FileUtility.deleteFile(eventFilePath);
                continue;
            }
            Iterator<String> eventKeys = eventObj.keys();
            // For an empty object {} next() throws NoSuchElementException, which is not caught
            // here and goes to the caller.
            String eventName = eventKeys.next();
            if (batchedEvents.has(eventName)) {
                try {
                    // Only element 0 of the later file's array is appended, e.g. {"tap":[a]} then
                    // {"tap":[b]} give {"tap":[a,b]}.
                    batchedEvents.getJSONArray(eventName).put(eventObj.getJSONArray(eventName).get(0));
                } catch (JSONException e) {
                    AnalyticsUtility.logEx(new Exception("EventBatchUtility.batchEvents failed to append json (" + eventFilePath + "): ", e));
                    FileUtility.deleteFile(eventFilePath);
                }
            } else {
                try {
                    // The first file for a name contributes its whole value, so all of its array
                    // elements are kept.
                    batchedEvents.put(eventName, eventObj.get(eventName));
                } catch (JSONException e) {
                    AnalyticsUtility.logEx(new Exception("EventBatchUtility.batchEvents failed to add json (" + eventFilePath + "): ", e));
                    FileUtility.deleteFile(eventFilePath);
                }
            }
            // Also set after an append or add failure, which already deleted the file; it marks
            // the file as handled, not as included.
            logReady[i] = true;
        }

        return batchedEvents.toString();
    }

    // Batch events together in JSON for files present on the device and write to file
    public static void batchEventsAndSave(String[] eventFilePaths, String batchedEventsFilePath) {
        batchEventsAndSave(eventFilePaths, batchedEventsFilePath, false);
    }
    public static void batchEventsAndSave(String[] eventFilePaths, String batchedEventsFilePath, boolean isCompressed) {
        // logReady[i] refers to eventFilePaths[i].
        boolean[] logReady = new boolean[eventFilePaths.length];
        String batchedData = batchEvents(eventFilePaths, logReady);
        boolean allFalse = true;
        // If no file was handled, every file was unreadable and no batch file is written.
        for (boolean b : logReady) {
            if (b) {
                allFalse = false;
                break;
            }
        }
        if (allFalse) {
            Log.d("CANative", "batchEventsAndSave: allFalse");
            return;
        }
        try {
            // Compression is passed through to FileUtility.writeFile, which returns the byte count
            // that is logged.
            long written = FileUtility.writeFile(batchedEventsFilePath, batchedData, isCompressed);
            AnalyticsUtility.logD("EventBatchUtility.batchEventsAndSave wrote " + written + " bytes to file: " + batchedEventsFilePath);
        } catch (Exception e) {
            AnalyticsUtility.logEx(new Exception("EventBatchUtility.batchEventsAndSave failed to save file (" + batchedEventsFilePath + "): ", e));
            // The events are in no batch, so their files stay for a later run.
            return;
        }

        for (int i = 0; i < eventFilePaths.length; i++) {
            String eventFilePath = eventFilePaths[i];
            // Only marked files are deleted, so unreadable ones are retried on a later pass.
            if (logReady[i]){
                try {
                    FileUtility.deleteFile(eventFilePath);
                } catch (Exception e) {
                    AnalyticsUtility.logEx(new Exception("EventBatchUtility.batchEventsAndSave failed to delete file (" + eventFilePath + "): ", e));
                }
            }
        }
    }
}
