/*
 * Drives CypherVibrator's static entry points against Robolectric's vibrator shadow and checks
 * what reaches the device. One-shot and waveform effects are compared as the string form of their
 * segments. Haptic feedback is checked through the lines the UnityPlayer view logs for each
 * performHapticFeedback call. Each test first builds the activity, then calls
 * CypherVibrator.Initialize, and only then asks for vibrations.
 */
package com.lorrazo.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;

import com.lorrazo.TestDevice;
import com.unity3d.player.CypherUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VibrationTest {
    /**
     * Shadow of the activity's Vibrator; tests switch its vibrator and amplitude-control flags off
     * and check whether it vibrates.
     */
    private ShadowVibrator m_vibrator;

    @Before
    public void launch() {
        TestDevice.useTestWorkManager(TestDevice.setUp());
        CypherUnityPlayerActivity activity = Robolectric.buildActivity(CypherUnityPlayerActivity.class).setup().get();
        m_vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        CypherVibrator.Initialize();
    }

    @Test
    public void vibrateTransientPlaysAOneShotWithTheClampedAmplitude() {
        assertTrue(CypherVibrator.HasVibrator());
        assertTrue(CypherVibrator.HasAmplitudeControl());
        CypherVibrator.VibrateTransient(100, 300);
        // The requested amplitude 300 is above the 255 maximum, so the expected one-shot is 100 ms
        // at 255.
        assertEquals(steps(VibrationEffect.createOneShot(100, 255)), steps());
    }

    @Test
    public void hapticFeedbackGoesThroughTheUnityPlayerView() {
        CypherVibrator.VibrateClock();
        CypherVibrator.VibrateKeyboardTap();
        CypherVibrator.VibrateLongPress();
        CypherVibrator.VibrateVirtualKey();
        // The expected log line carries both flags ORed together, the same value for every
        // feedback type.
        int flags = HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING;
        List<String> expected = new ArrayList<>();
        // Same order as the four calls above, since the log is compared as an ordered list.
        for (int type : new int[] {HapticFeedbackConstants.CLOCK_TICK, HapticFeedbackConstants.KEYBOARD_TAP,
                HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.VIRTUAL_KEY}) {
            expected.add("performHapticFeedback: " + type + " flags=" + flags + " performed=true");
        }
        assertEquals(expected, haptics());
    }

    @Test
    public void nonPositiveValuesAreIgnored() {
        // A zero duration and, on the next line, a zero amplitude each leave the vibrator idle.
        CypherVibrator.VibrateTransient(0, 100);
        CypherVibrator.VibrateTransient(100, 0);
        assertFalse(m_vibrator.isVibrating());
    }

    @Test
    public void withoutAmplitudeControlTransientFallsBackToTheDefaultStrengthAndWaveformDoesNothing() {
        m_vibrator.setHasAmplitudeControl(false);
        // An amplitude waveform needs amplitude control, so with it off nothing plays at all.
        CypherVibrator.VibrateWaveform(new long[] {0, 50}, new int[] {0, 200}, -1);
        assertFalse(m_vibrator.isVibrating());

        // Without amplitude control, the requested 128 becomes VibrationEffect.DEFAULT_AMPLITUDE.
        CypherVibrator.VibrateTransient(100, 128);
        assertEquals(steps(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE)), steps());

        // A timing-only waveform still plays, repeating from index 1 as the shadow's repeat value
        // confirms.
        CypherVibrator.VibrateTiming(new long[] {0, 30, 20, 30}, 1);
        assertEquals(steps(VibrationEffect.createWaveform(new long[] {0, 30, 20, 30}, 1)), steps());
        assertEquals(1, m_vibrator.getRepeat());
    }

    @Test
    public void noHapticFeedbackWithoutAVibrator() {
        m_vibrator.setHasVibrator(false);
        CypherVibrator.VibrateClock();
        CypherVibrator.VibrateLongPress();
        // Without a vibrator no feedback reaches the view, so not one UnityPlayer line is logged.
        assertEquals(new ArrayList<String>(), haptics());
    }

    private static String steps(VibrationEffect effect) {
        return ((VibrationEffect.Composed) effect).getSegments().toString();
    }

    private static String steps() {
        // Reads the shadow's static segment list by reflection; each comparison above sees only
        // the effect just played.
        return ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments").toString();
    }

    /**
     * Collects the messages logged under the UnityPlayer tag, one per performHapticFeedback call,
     * in call order.
     */
    private static List<String> haptics() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) calls.add(item.msg);
        return calls;
    }
}
