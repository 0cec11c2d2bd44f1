/*
 * WorkManager worker that runs a BatchAndSendJob synchronously and always reports success, logging
 * any exception instead of failing. A static flag, readable through getIsRunning, is true while
 * doWork runs and is cleared on stop.
 */
package com.lorrazo.analytics;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ChargingWorker extends Worker {
    private BatchAndSendJob m_job;

    private static boolean s_isRunning = false;
    public static boolean getIsRunning() { return s_isRunning; }

    public ChargingWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public @NonNull Result doWork() {
        s_isRunning = true;
        try {
            doWorkInternal();
        } catch (Exception e) {
            AnalyticsUtility.logEx(new Exception("ChargingWorker: doWork exception: " + e.getMessage(), e));
        }
        s_isRunning = false;

        // Success even after an exception, so WorkManager does not retry this run.
        return Result.success();
    }

    @Override
    public void onStopped() {
        s_isRunning = false;
        // Stop is forwarded to the job running on the worker thread; m_job is null if doWork has
        // not built it yet.
        if(m_job != null) {
            m_job.onStopped();
        }
        super.onStopped();
    }

    private ListenableWorker.Result doWorkInternal() {
        Log.d("CANative", "ChargingWorker: doWorkInternal");

        Context context = this.getApplicationContext();

        m_job = new BatchAndSendJob(context);
        m_job.run();

        return Result.success();
    }
}
