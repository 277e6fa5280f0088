/*
 * Checks that VibrateTool passes each kind of effect to the system vibrator, and that it returns
 * nothing when amplitude control or the Android level is missing. The @Before method runs Init,
 * which fills the static VibrateTool.vibrator. Robolectric's shadow of that vibrator records every
 * call, so the assertions read the effect back from the shadow instead of feeling it. Tests that
 * lower SDK_INT through reflection set it back before they assert.
 */
package com.ys.vibrate;

import static android.os.VibrationEffect.Composition.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.VibrationEffect;
import android.os.vibrator.PrebakedSegment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowVibrator.PrimitiveEffect;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** VibrateTool drives the system vibrator once Init has run. */
@RunWith(RobolectricTestRunner.class)
public class VibrateToolTest {
    private ShadowVibrator shadow;

    @Before
    public void init() {
        VibrateTool.Init(RuntimeEnvironment.getApplication());
        shadow = shadowOf(VibrateTool.vibrator);
        // Amplitude control is on by default here, because without it IsSupport is false and no
        // effect plays.
        shadow.setHasAmplitudeControl(true);
    }

    @Test
    public void effectsReachTheVibratorAndCancelStopsThem() {
        // VibrateOneshot takes a duration of 300 ms and an amplitude of 128, and the shadow
        // records the 300.
        VibrateTool.VibrateOneshot(300, 128);
        assertEquals(300, shadow.getMilliseconds());
        // In Android's pattern format, 0, 200, 100, 200 means wait 0 ms, vibrate 200, wait 100,
        // vibrate 200. Repeat index 1 loops from the second entry, and -1 plays the pattern once.
        long[] timings = {0, 200, 100, 200};
        VibrateTool.VibrateIntervals(timings, 1);
        assertArrayEquals(timings, shadow.getPattern());
        assertEquals(1, shadow.getRepeat());
        VibrateTool.VibrateWaveform(timings, new int[]{0, 255, 0, 128}, -1);
        assertEquals(-1, shadow.getRepeat());
        VibrateTool.VibratePredefined(VibrationEffect.EFFECT_HEAVY_CLICK);
        // The shadow keeps predefined effects as prebaked segments in a private static list, so
        // the test reads that list through reflection.
        List<PrebakedSegment> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        assertEquals(VibrationEffect.EFFECT_HEAVY_CLICK, segments.get(0).getEffectId());
        // The three arrays pair up by index: CLICK at scale 1 with no delay, then THUD at scale
        // 0.5 after 50 ms.
        VibrateTool.VibrateComposition(new int[]{PRIMITIVE_CLICK, PRIMITIVE_THUD}, new float[]{1f, 0.5f}, new int[]{0, 50});
        assertEquals(Arrays.asList(new PrimitiveEffect(PRIMITIVE_CLICK, 1f, 0), new PrimitiveEffect(PRIMITIVE_THUD, 0.5f, 50)),
                shadow.getPrimitiveSegmentsInPrimitiveEffects());
        // Cancel must stop the last effect that is still playing.
        assertTrue(shadow.isVibrating());
        VibrateTool.Cancel();
        assertFalse(shadow.isVibrating());
    }

    @Test
    public void withoutAmplitudeControlNothingVibrates() {
        shadow.setHasAmplitudeControl(false);
        assertFalse(VibrateTool.IsSupport());
        VibrateTool.VibrateOneshot(300, 128);
        VibrateTool.VibratePredefined(VibrationEffect.EFFECT_CLICK);
        assertFalse(shadow.isVibrating());
        // When the device is not supported, the check methods return null rather than an empty or
        // zero-filled array.
        assertNull(VibrateTool.CheckEffectsSupport());
        assertNull(VibrateTool.CheckPrimitivesSupported());
        assertNull(VibrateTool.CheckPrimitivesDurations());
    }

    @Test
    public void checksAskTheVibratorInTheirOrder() {
        shadow.setPrimitiveDurations(PRIMITIVE_THUD, 30);
        // Only THUD has a duration, and it comes back second of eight. So the array follows the
        // order in which VibrateTool asks for the eight primitives.
        assertArrayEquals(new int[]{0, 30, 0, 0, 0, 0, 0, 0}, VibrateTool.CheckPrimitivesDurations());
        assertEquals(8, VibrateTool.CheckPrimitivesSupported().length);
        assertArrayEquals(new int[4], VibrateTool.CheckEffectsSupport()); // Robolectric: all UNKNOWN
        assertEquals(-1, VibrateTool.GetID());
    }

    @Test
    public void predefinedAndCompositionSkippedBelowTheirAndroid() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        VibrateTool.VibratePredefined(VibrationEffect.EFFECT_CLICK);
        VibrateTool.VibrateComposition(new int[]{PRIMITIVE_CLICK}, new float[]{1f}, new int[]{0});
        // SDK_INT is restored before the assertion, so a failed assertion cannot leave the lower
        // level in place for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        assertFalse(shadow.isVibrating());
    }

    @Test
    public void durationsNeedAndroid12AndSupportChecksAndroid11() {
        // At R (API 30) the durations check returns null while the support check still answers.
        // This matches getPrimitiveDurations, which needs S (API 31), and
        // areAllPrimitivesSupported, which needs R.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        int[] durations = VibrateTool.CheckPrimitivesDurations();
        boolean[] supported = VibrateTool.CheckPrimitivesSupported();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        assertNull(durations);
        assertNotNull(supported);
    }
}
