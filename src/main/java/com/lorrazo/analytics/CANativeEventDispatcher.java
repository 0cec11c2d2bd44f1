/*
 * Uploads one queued analytics event file as a WorkManager job. startWork reads the job's input
 * data, starts a CANativeVolleyRequest with a callback, and returns a future that the callback
 * completes later. The request calls onRetry between its own attempts and calls onResult with the
 * final outcome. onResult maps that outcome to a WorkManager success or retry, and deletes the
 * file whenever it stops trying. onStopped sets a volatile flag that both callback methods read;
 * it ends resends and leaves non-success results unset.
 */
package com.lorrazo.analytics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

public class CANativeEventDispatcher extends ListenableWorker {
    private String m_id;

    /**
     * Written by onStopped and read inside the request callbacks; volatile makes the write visible
     * to whichever thread runs them.
     */
    private volatile boolean m_isCanceled = false;

    public CANativeEventDispatcher(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public @NonNull ListenableFuture<Result> startWork() {

        Data inputData = getInputData();
        String urlString = inputData.getString("url");
        String deviceInstallationId = inputData.getString("deviceId");
        String idToken = inputData.getString("idToken");
        // Only the first three characters of the token are logged; with no token the placeholder
        // is logged instead.
        String tokenHeader = (idToken != null) ? idToken.substring(0, 3) : "ca_unknown";
        String filePath = inputData.getString("filePath");
        m_id = filePath;
        // WorkManager's attempt counter for this request, zero on the first run; it drives the
        // give-up limits passed to failOrRetry.
        int runCount = getRunAttemptCount();

        log("doWork: runs=" + runCount + urlString + " " + deviceInstallationId + " " + tokenHeader + " " + filePath);


        // The lambda only starts the request; the Result arrives later when the callback calls
        // completer.set, so startWork returns without blocking.
        return CallbackToFutureAdapter.<Result>getFuture(completer -> {

            CANativeRequestCallback callback = new CANativeRequestCallback() {
                @Override
                public void onResult(PostResult postResult) {

                    try {
                        // A completed post is final whatever the server answered: the file is
                        // deleted and the job succeeds.
                        if (postResult.Type == PostResult.ResultType.OKorNOK) {
                            AnalyticsUtility.deleteFile(filePath);
                            completer.set(Result.success());
                        } else if (postResult.Type == PostResult.ResultType.FileErr) {
                            logEx(postResult.Exception);
                            // After onStopped the completer is left untouched, since WorkManager
                            // no longer uses this run's result.
                            if(m_isCanceled) return;
                            // File errors give up at run attempt 3: runCount 0, 1 and 2 return
                            // retry, and runCount 3 deletes the file and reports success.
                            failOrRetry(completer, runCount, 3, postResult, filePath);
                        } else if (postResult.Type == PostResult.ResultType.ConnectionErr) {
                            logEx(postResult.Exception);
                            if(m_isCanceled) return;
                            // Connection errors retry with no run-count limit, so the file is kept
                            // until a post gets through.
                            completer.set(Result.retry());
                        } else if (postResult.Type == PostResult.ResultType.OtherErr) {
                            logEx(postResult.Exception);
                            if(m_isCanceled) return;
                            // Other errors get more runs: retry until runCount reaches 8, then
                            // delete and succeed.
                            failOrRetry(completer, runCount, 8, postResult, filePath);
                        } else {
                            logEx(new Exception("doWork: FAIL unknown result: " + postResult + ", runCount=" + runCount + " maxRunCount=3"));
                        }
                    }
                    catch(Exception e) {
                        logEx(new Exception("doWork: completer exception: ", e));
                    }
                }

                @Override
                public boolean onRetry(int tries, int maxTries) {
                    try {
                        log("doWork: retry: " + m_id + " tries=" + tries + " maxTries=" + maxTries);
                    }
                    catch(Exception e) {}
                    // Returning false once the job is stopped makes the request stop resending and
                    // pass its last result straight to onResult.
                    return !m_isCanceled;
                }
            };

            sendRequest(callback);

            // CallbackToFutureAdapter uses the returned object only as a debug label for the
            // future.
            return callback;
        });
    }

    private void sendRequest(CANativeRequestCallback callback) {
        Data inputData = getInputData();

        String urlString = inputData.getString("url");
        String deviceInstallationId = inputData.getString("deviceId");
        String idToken = inputData.getString("idToken");

        String filePath = inputData.getString("filePath");
        String eventName = inputData.getString("eventName");
        int channel = inputData.getInt("channel", 0);

        Context context = this.getApplicationContext();

        CANativeVolleyRequest request = new CANativeVolleyRequest(context, callback, urlString, deviceInstallationId, idToken, filePath, eventName, channel);

        request.send();
    }

    /**
     * Gives up by deleting the file and returning success rather than failure, so WorkManager does
     * not reschedule this request; below the limit it asks for a retry.
     */
    private static void failOrRetry(CallbackToFutureAdapter.Completer<Result> completer, 
                                    int runCount, 
                                    int maxRunCount, 
                                    PostResult postResult,
                                    String filePath) {
        if(runCount >= maxRunCount) {
            logEx(new Exception("doWork: FAIL maxRetries" + postResult + ", runCount=" + runCount + " maxRunCount=" + maxRunCount));
            AnalyticsUtility.deleteFile(filePath);
            completer.set(Result.success());
        }
        else {
            completer.set(Result.retry());
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();

        log("onStopped: " + m_id);
        m_isCanceled = true;
    }

    private ListenableWorker.Result continueChain() {
        return Result.success();
    }

    private static void logEx(Throwable ex) {
        AnalyticsUtility.logEx(ex);
    }
    private static void log(String msg) {
        android.util.Log.d("CANativeDispatcher", msg);
    }
}
