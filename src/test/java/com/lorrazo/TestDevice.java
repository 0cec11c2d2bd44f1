package com.lorrazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The device's part of a run, as a phone has it: an ANDROID_ID, a validated network and a
 * vibrator with amplitude control; and a main looper that runs with real time, as WorkManager's
 * delays and Volley's replies need.
 */
public final class TestDevice {
    public static final String ANDROID_ID = "3f2a8c1d5e7b9046";

    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        shadowOf(app.getSystemService(Vibrator.class)).setHasAmplitudeControl(true);
        return app;
    }

    /** WorkManager as work-testing gives it: work runs only when its TestDriver says so. */
    public static void useTestWorkManager(Application app) {
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /** Runs the main looper until done holds or boundMillis of real time pass; answers done. */
    public static boolean runUntil(BooleanSupplier done, long boundMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + boundMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return true;
    }

    /** The number of files in a folder, without the app's own logging. */
    public static int count(String dir) {
        String[] names = new File(dir).list();
        return names == null ? 0 : names.length;
    }
}
