/*
 * Starts the background batch-and-send work in two ways. scheduleFromUnity runs one
 * BatchAndSendJob on a plain thread after a 2-second pause. scheduleNow enqueues repeating
 * WorkManager requests: PeriodicBatchAndSendWorker every 15 minutes with a network, and
 * ChargingWorker every 67 minutes while charging with battery not low. Both paths read static
 * getIsRunning flags on the job or worker class to avoid starting a second run. The unique work
 * names keep WorkManager from holding duplicate periodic requests.
 */
package com.lorrazo.analytics;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.lorrazo.unity.CypherUnityPlayerActivitySingleton;

import java.util.concurrent.TimeUnit;

public class PeriodicWorkUtility {

    /**
     * Spawns a new Java thread that runs BatchAndSendJob after a short delay, unless a
     * BatchAndSendJob instance is already running.
     */
    public static void scheduleFromUnity() {
        Log.d("CANative", "PeriodicWorkUtility: scheduleFromUnity");
        // The activity singleton must already be set, or reading Instance here throws a
        // NullPointerException.
        Context context = CypherUnityPlayerActivitySingleton.Instance.getApplicationContext();

        // The flag is checked here and again after the sleep in runNow, because a run may start
        // during the 2-second wait.
        if (BatchAndSendJob.getIsRunning()) {
            Log.d("CANative", "PeriodicWorkUtility: scheduleFromUnity: PeriodicBatchAndSendWorker " +
                    "is already running, not starting runNow thread.");
            return;
        }
        runNow(context);
    }

    private static void runNow(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt only cuts the pause short; the stack trace is printed and the
                    // thread still goes on to the running check.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (BatchAndSendJob.getIsRunning()) {
                    Log.d("CANative", "run: PeriodicBatchAndSendWorker " +
                            "is already running, aborting runNow thread.");
                    return;
                }

                BatchAndSendJob job = new BatchAndSendJob(context);
                try {
                    job.run();
                } catch (Exception ex) {
                    Log.d("CANative", "run: PeriodicBatchAndSendJob exception: " + ex.getMessage());
                } finally {
                    // Runs whether run returns or throws, so onStopped follows every run started
                    // on this thread.
                    job.onStopped();
                }
            }
        }).start();
    }

    public static void scheduleNow(Context context) {
        // Uses the same 2000 ms default delay as runNow.
        scheduleNow(context, 2000);
    }

    public static void scheduleNow(Context context, int millisInitialDelay) {
        Log.d("CANative", "PeriodicWorkUtility: scheduleNow with delay: " + millisInitialDelay);
        WorkManager workMgr = WorkManager.getInstance(context);

        // Schedule PeriodicBatchAndSendWorker
        if (PeriodicBatchAndSendWorker.getIsRunning()) {
            Log.d("CANative", "PeriodicWorkUtility: scheduleNow: PeriodicBatchAndSendWorker is " +
                    "already running, not enqueueing new work");
        }
        else {
            Log.d("CANative", "PeriodicWorkUtility: scheduleNow: PeriodicBatchAndSendWorker is " +
                    "not running, enqueueing new work");
            Constraints constraints = getConstraints();
            PeriodicWorkRequest upload = new PeriodicWorkRequest.Builder(PeriodicBatchAndSendWorker.class, 15, TimeUnit.MINUTES)
                    .addTag("CANative")
                    .addTag("CAPeriodicBatchAndSendWorker")
                    .setInitialDelay(millisInitialDelay, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .build();
            // CANCEL_AND_REENQUEUE replaces any existing request with this name, so each call
            // restarts the 15-minute cycle with the new initial delay.
            workMgr.enqueueUniquePeriodicWork(
                    "CAPeriodicBatchAndSendWorker",
                    ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                    upload);
        }

        // Schedule ChargingWorker
        Log.d("CANative", "PeriodicWorkUtility: scheduleNow: scheduling ChargingWorker");
        Constraints chargingConstraints = getChargingConstraints();
        PeriodicWorkRequest chargingWorkRequest = new PeriodicWorkRequest.Builder(ChargingWorker.class, 67, TimeUnit.MINUTES)
                .addTag("CANative")
                .addTag("CAChargingWorker")
                .setInitialDelay(millisInitialDelay + (67 * 60 * 1000), TimeUnit.MILLISECONDS)
                .setConstraints(chargingConstraints)
                .build();
        // KEEP leaves an existing ChargingWorker request untouched, so later calls neither reset
        // its schedule nor apply a new delay.
        workMgr.enqueueUniquePeriodicWork(
                "CAChargingWorker",
                ExistingPeriodicWorkPolicy.KEEP,
                chargingWorkRequest
        );
    }

    /**
     * Only a connected network is required; battery, charging, storage and idle are all left
     * unconstrained.
     */
    private static Constraints getConstraints() {
        return new Constraints.Builder()
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(false)
                .setRequiresStorageNotLow(false)
                .setRequiresDeviceIdle(false)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    /**
     * Unlike getConstraints, this also requires the battery not to be low.
     */
    private static Constraints getChargingConstraints() {
        return new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiresCharging(true) // only runs while the device is charging
                .setRequiresStorageNotLow(false)
                .setRequiresDeviceIdle(false)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

}
