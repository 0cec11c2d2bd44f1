/*
 * Static haptics helper for the Unity activity. Initialize fetches the system Vibrator from the
 * activity singleton and must run before any other method that reads s_vibrator. Transient and
 * timing vibrations use VibrationEffect on API 26 and above, and the older vibrate overloads below
 * that. The Clock, KeyboardTap, LongPress and VirtualKey methods instead ask the Unity player view
 * for a system haptic. The public vibrate and capability methods are synchronized on the class, so
 * they run one at a time.
 */
package com.lorrazo.unity;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.HapticFeedbackConstants;

import com.unity3d.player.CypherUnityPlayerActivity;

public class CypherVibrator {

    /**
     * Null until Initialize runs; every capability check below dereferences it.
     */
    private static Vibrator s_vibrator = null;

    private static CypherUnityPlayerActivity GetActivity() {
        return CypherUnityPlayerActivitySingleton.Instance;
    }
    public static void Initialize() {
        Log.d("Cypher", "CypherVibrator -> Initialize");
        s_vibrator = (Vibrator)GetActivity().getSystemService(Context.VIBRATOR_SERVICE);
        Log.d("Cypher", "CypherVibrator -> Initialize END");
    }

    public static boolean ApiLevel26() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
    /**
     * Because of short-circuit order, hasAmplitudeControl, added in API 26, is never called below
     * that level.
     */
    public static synchronized boolean HasAmplitudeControl() {
        return ApiLevel26() && s_vibrator.hasVibrator() && s_vibrator.hasAmplitudeControl();
    }
    public static synchronized boolean HasVibrator() {
        return s_vibrator.hasVibrator();
    }
    private static VibrationEffect CreateOneShot(long millis, int amplitude) {
        return VibrationEffect.createOneShot(millis, amplitude);
    }
    public static synchronized void VibrateTransient(int millis, int amplitude) {
        if(!HasVibrator()) return;
        // A zero or negative duration or amplitude produces no vibration and no error.
        if(millis <= 0) return;
        if(amplitude <= 0) return;

        // After the check above, amplitude is at least 1, so only the upper bound can change it;
        // 300 becomes MAX_AMPLITUDE, which is 255.
        amplitude = clamp(amplitude, 1, VibrationEffect.MAX_AMPLITUDE);

        if(HasAmplitudeControl()) {

            s_vibrator.vibrate(CreateOneShot(millis, amplitude));
        }
        else {
            // Without amplitude control, the amplitude is dropped and only the duration is used.
            s_vibrator.vibrate(millis);
        }
    }
    public static synchronized void VibrateTiming(long[] durationsInMillis, int runIndexToLoop) {
        if(!HasVibrator()) return;

        // durationsInMillis alternates off and on times, starting with off; a runIndexToLoop of -1
        // plays once, and any other value repeats from that index.
        if(ApiLevel26()) {
            VibrationEffect vibrationEffect
                    = VibrationEffect.createWaveform(durationsInMillis, runIndexToLoop);
            s_vibrator.vibrate(vibrationEffect);
        }
        else {
            s_vibrator.vibrate(durationsInMillis, runIndexToLoop);
        }
    }
    public static synchronized void VibrateWaveform(long[] durationsInMillis, int[] amplitudes, int runIndexToLoop) {
        if(!HasVibrator()) return;
        // There is no fallback here, so devices without amplitude control get no vibration.
        if(!HasAmplitudeControl()) return;

        VibrationEffect vibrationEffect
                = VibrationEffect.createWaveform(durationsInMillis, amplitudes, runIndexToLoop);
        s_vibrator.vibrate(vibrationEffect);
    }

    public static synchronized void VibrateClock() {
        if(!HasVibrator()) return;

        // These flags make the feedback play even when haptics are turned off in system settings
        // or on the view.
        GetActivity().GetUnityPlayer().performHapticFeedback
                (HapticFeedbackConstants.CLOCK_TICK,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                        | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    }
    public static synchronized void VibrateKeyboardTap() {
        if(!HasVibrator()) return;

        GetActivity().GetUnityPlayer().performHapticFeedback
                (HapticFeedbackConstants.KEYBOARD_TAP,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                                | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    }
    public static synchronized void VibrateLongPress() {
        if(!HasVibrator()) return;

        GetActivity().GetUnityPlayer().performHapticFeedback
                (HapticFeedbackConstants.LONG_PRESS,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                                | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    }
    public static synchronized void VibrateVirtualKey() {
        if(!HasVibrator()) return;

        GetActivity().GetUnityPlayer().performHapticFeedback
                (HapticFeedbackConstants.VIRTUAL_KEY,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                                | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    }


    /**
     * Both bounds are inclusive, and min is checked first.
     */
    private static int clamp(int num, int min, int max) {
        if (num < min)
            num = min;
        else if (num > max)
            num = max;
        return num;
    }
}
