/*
 * Uploads one event file synchronously with AnalyticsUtility.postEvent, retrying within the run
 * before turning the outcome into a WorkManager result. A completed post succeeds, and a
 * connection error asks WorkManager to retry without limit. File errors and other errors retry
 * until the run attempt count reaches 5 or 10; then the file is deleted and the work reports
 * success. continueChain supplies every success result.
 */
package com.lorrazo.analytics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class EventDispatchWorker extends Worker {
    private String m_id;



    public EventDispatchWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public @NonNull Result doWork() {
        try {
            return doWorkInternal();
        } catch (Exception e) {
            logEx(new Exception("doWork exception: " + e.getMessage(), e));
            // An unexpected exception ends the work as a success, so it is not retried.
            return continueChain();
        }
    }

    private ListenableWorker.Result doWorkInternal() {

        Data inputData = getInputData();
        String urlString = inputData.getString("url");
        String deviceInstallationId = inputData.getString("deviceId");
        String idToken = inputData.getString("idToken");
        // Only a three-character prefix of the token goes into the logs.
        String tokenHeader = (idToken != null) ? idToken.substring(0, 3) : "ca_unknown";
        String filePath = inputData.getString("filePath");
        m_id = filePath;

        // WorkManager attempt number, zero on the first run.
        int runCount = getRunAttemptCount();

        log("doWork: runs=" + runCount + urlString + " " + deviceInstallationId + " " + tokenHeader + " " + filePath);

        // attempt
        PostResult postResult = AnalyticsUtility.postEvent(urlString, filePath, deviceInstallationId, idToken);
        if(postResult.Type != PostResult.ResultType.OKorNOK) {
            int tries = 0;
            // Up to three more posts one second apart, so at most four posts per run; the loop
            // stops early on the first completed post.
            while(tries < 3 && postResult.Type != PostResult.ResultType.OKorNOK) {
                tries += 1;

                log("doWork: retry=" + tries + " " + urlString + " " + deviceInstallationId + " " + tokenHeader + " " + filePath);
                // An interrupted sleep restores the interrupt flag and stops retrying, keeping the
                // last result.
                try { Thread.sleep(1000);  } catch(Exception e) { logEx(e); Thread.currentThread().interrupt(); break; }

                postResult = AnalyticsUtility.postEvent(urlString, filePath, deviceInstallationId, idToken);
            }
        }

        // success?
        if(postResult.Type == PostResult.ResultType.OKorNOK) {
            log("doWork: OK " + urlString + " " + deviceInstallationId + " " + tokenHeader + " " + filePath);
            return continueChain();
        }

        // transient network error? retry
        if(postResult.Type == PostResult.ResultType.ConnectionErr) {
            log("doWork: FAIL " + urlString + " " + deviceInstallationId + " " + tokenHeader + " " + filePath);
            // No run limit here: the file is kept until connectivity allows a post.
            return Result.retry();
        }

        // file error
        if(postResult.Type == PostResult.ResultType.FileErr) {
            log("doWork: FILE_FAIL " + urlString + " " + deviceInstallationId + " " + tokenHeader + " " + filePath);
            // Example: runCount 0 to 4 retry; at runCount 5 the file is deleted and the work
            // succeeds.
            if(runCount >= 5) {
                try { AnalyticsUtility.deleteFile(filePath); } catch(Exception e) {
                    logEx(e);
                }
                logEx(new Exception("doWork: FAIL because of max run count" + urlString + ", " + deviceInstallationId + ", " + tokenHeader + ", " + filePath));
                return continueChain();
            }
            log("doWork: RETRY " + urlString + " " + deviceInstallationId + " " + tokenHeader + " " + filePath);
            return Result.retry();
        }

        // other error: retry until the run count limit
        log("doWork: FAIL " + urlString + " " + deviceInstallationId + " " + tokenHeader + " " + filePath);

        // Other errors get twice the file-error allowance: retry through runCount 9, and give up
        // at 10.
        if(runCount >= 10) {
            try { AnalyticsUtility.deleteFile(filePath); } catch(Exception e) {
                logEx(e);
            }
            logEx(new Exception("doWork: FAIL because of max run count" + urlString + ", " + deviceInstallationId + ", " + tokenHeader + ", " + filePath));
            return continueChain();
        }

        log("doWork: RETRY " + urlString + " " + deviceInstallationId + " " + tokenHeader + " " + filePath);
        return Result.retry();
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
