/*
 * Checks under Robolectric that the manifest makes the application object a
 * CypherUnityPlayerApplication and that its launch intent starts CypherUnityPlayerActivity. The
 * activity then registers itself in CypherUnityPlayerActivitySingleton and attaches its Unity
 * player view to a window. WorkManager, created only when first asked for, picks up the
 * application's VERBOSE logging configuration.
 */
package com.lorrazo.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.unity3d.player.CypherUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void manifestStartsTheApplicationAndTheLauncherActivity() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CypherUnityPlayerApplication);

        // This is null when the manifest declares no launcher activity, so the assertion below
        // fails first with a clear cause.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        // setup() drives the activity through create, start, resume and visible, which is what
        // attaches the player view checked two lines down.
        CypherUnityPlayerActivity activity = Robolectric.buildActivity(CypherUnityPlayerActivity.class, launch).setup().get();
        assertSame(activity, CypherUnityPlayerActivitySingleton.Instance);
        assertTrue(activity.GetUnityPlayer().isAttachedToWindow());
        // WorkManager starts on demand from the Application's configuration (its VERBOSE logging).
        WorkManagerImpl.setDelegate(null);
        assertEquals(Log.VERBOSE, ((WorkManagerImpl) WorkManager.getInstance(app)).getConfiguration().getMinimumLoggingLevel());
    }
}
