package com.unity3d.player;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Unity engine's player view, which is not rebuilt here: a plain View that the
 * launcher activity shows, so that the game's native code has the view it draws and vibrates
 * through.
 */
public class UnityPlayer extends View {
    public UnityPlayer(Context context) {
        super(context);
    }
}
