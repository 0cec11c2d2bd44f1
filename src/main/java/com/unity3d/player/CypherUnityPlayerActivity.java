/*
 * Launcher activity that registers itself as the shared instance and shows a new Unity player as
 * its whole content. It then starts native analytics and schedules periodic work with the
 * application context.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import com.lorrazo.analytics.AnalyticsManager;
import com.lorrazo.analytics.PeriodicWorkUtility;
import com.lorrazo.unity.CypherUnityPlayerActivitySingleton;

/**
 * The game's launcher activity: shows the Unity player and starts the native analytics.
 */
public class CypherUnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    public UnityPlayer GetUnityPlayer() {
        return mUnityPlayer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the player and analytics are created, so later static calls reach this
        // activity; a second launch replaces it.
        CypherUnityPlayerActivitySingleton.Instance = this;

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);

        new AnalyticsManager(this, getApplicationContext());
        PeriodicWorkUtility.scheduleNow(getApplicationContext());
    }
}
