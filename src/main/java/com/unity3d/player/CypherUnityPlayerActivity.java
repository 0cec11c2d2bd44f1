package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import com.lorrazo.unity.CypherUnityPlayerActivitySingleton;

/**
 * The game's launcher activity: shows the Unity player.
 */
public class CypherUnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    public UnityPlayer GetUnityPlayer() {
        return mUnityPlayer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CypherUnityPlayerActivitySingleton.Instance = this;

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
