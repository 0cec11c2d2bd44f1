package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the Unity engine's player view, which is not rebuilt here: a plain View that the
 * launcher activity shows, so that the game's native code has the view it plays haptic feedback
 * through. It logs each haptic feedback it is asked for under the tag "UnityPlayer".
 */
public class UnityPlayer extends View {
    public UnityPlayer(Context context) {
        super(context);
    }

    @Override
    public boolean performHapticFeedback(int feedbackConstant, int flags) {
        boolean performed = super.performHapticFeedback(feedbackConstant, flags);
        Log.d("UnityPlayer", "performHapticFeedback: " + feedbackConstant + " flags=" + flags + " performed=" + performed);
        return performed;
    }
}
