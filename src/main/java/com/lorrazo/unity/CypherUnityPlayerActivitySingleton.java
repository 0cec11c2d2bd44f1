package com.lorrazo.unity;

import com.unity3d.player.CypherUnityPlayerActivity;

/**
 * The running launcher activity, for the static entry points that Unity's scripts call.
 */
public class CypherUnityPlayerActivitySingleton {
    public static CypherUnityPlayerActivity Instance = null;
}
