/*
 * WorkManager worker that runs a BatchAndSendJob on its worker thread and reports success even
 * when the job throws. A static flag, visible through getIsRunning, marks a run in progress and is
 * cleared on stop.
 */
package com.lorrazo.analytics;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

// Runs the Batch&Send job each time this worker is triggered
public class PeriodicBatchAndSendWorker extends Worker {
    private BatchAndSendJob m_job;

    /**
     * Static, so one flag covers every instance of this worker; ChargingWorker keeps its own
     * separate flag.
     */
    private static boolean s_isRunning = false;
    public static boolean getIsRunning() { return s_isRunning; }

    public PeriodicBatchAndSendWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public @NonNull Result doWork() {
        s_isRunning = true;
        try {
            doWorkInternal();
        } catch (Exception e) {
            AnalyticsUtility.logEx(new Exception("doWork exception: " + e.getMessage(), e));
        }

        s_isRunning = false;

        return Result.success();
    }

    @Override
    public void onStopped() {
        s_isRunning = false;
        // m_job is null if the worker is stopped before doWork builds it.
        if(m_job != null) {
            m_job.onStopped();
        }
        super.onStopped();
    }

    private ListenableWorker.Result doWorkInternal() {
        Log.d("CANative", "PeriodicWork: doWorkInternal");

        Context context = this.getApplicationContext();

        m_job = new BatchAndSendJob(context);
        m_job.run();

        return Result.success();
    }
}
