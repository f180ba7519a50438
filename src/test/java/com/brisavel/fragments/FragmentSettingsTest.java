/*
 * Robolectric tests of the Settings tab. The tests change the video size spinner, the two number
 * pickers and the loop switch as a user would. They then check the values read back through
 * FragmentSettings' static getters, and check that a fresh MainActivity shows them again. The pick
 * helper calls NumberPicker's private setValueInternal through reflection with notify set. This
 * fires the value-change listener, which the public setValue does not do.
 */
package com.brisavel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.NumberPicker;
import android.widget.Spinner;

import com.brisavel.slideshow2.AppDriver;
import com.brisavel.slideshow2.MainActivity;
import com.brisavel.slideshow2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class FragmentSettingsTest {

    /** What a scroll of the picker's wheel ends in. */
    private static void pick(NumberPicker picker, int value) {
        // The true argument asks the picker to notify its listener, which is where the fragment
        // saves the new value.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    /**
     * The pickers have no fields on the fragment, so they are found by id in its view.
     */
    private static NumberPicker picker(FragmentSettings settings, int id) {
        return (NumberPicker) settings.getView().findViewById(id);
    }

    @Test
    public void theChosenSettingsAreKeptForTheNextStart() {
        MainActivity activity = AppDriver.start();
        FragmentSettings settings = AppDriver.selectTab(activity, 0, FragmentSettings.class);

        Spinner sizes = settings.spinnerVideoSize;
        // Three sizes are offered, and the default is the last one, 640 x 480.
        assertEquals(3, sizes.getCount());
        assertEquals("1920 x 1080", sizes.getItemAtPosition(0));
        assertEquals("1280 x 720", sizes.getItemAtPosition(1));
        assertEquals("640 x 480", sizes.getSelectedItem());
        // The pickers show whole seconds: 8 per photo and 2 for the fade by default.
        assertEquals(8, picker(settings, R.id.numberPickerFrameDuration).getValue());
        assertEquals(2, picker(settings, R.id.numberPickerFadeDuration).getValue());
        assertTrue(settings.switchLoop.isChecked());

        sizes.setSelection(1);
        // Idling lets the spinner's selection callback run and save the size before it is read
        // back.
        AppDriver.idle();
        pick(picker(settings, R.id.numberPickerFrameDuration), 7);
        pick(picker(settings, R.id.numberPickerFadeDuration), 1);
        settings.switchLoop.performClick();

        assertEquals(1280, FragmentSettings.getVideoWidth(activity));
        assertEquals(720, FragmentSettings.getVideoHeight(activity));
        // Picker values are stored in milliseconds: frame picker 7 gives 7000, fade picker 1 gives
        // 1000.
        assertEquals(7000, FragmentSettings.getDurationByFrame(activity));
        assertEquals(1000, FragmentSettings.getDurationFade(activity));
        assertFalse(FragmentSettings.getLoop(activity));

        // A second start reads the saved values, not the first activity's widgets.
        MainActivity next = AppDriver.start();
        FragmentSettings shown = AppDriver.selectTab(next, 0, FragmentSettings.class);
        assertEquals("1280 x 720", shown.spinnerVideoSize.getSelectedItem());
        assertEquals(7, picker(shown, R.id.numberPickerFrameDuration).getValue());
        assertEquals(1, picker(shown, R.id.numberPickerFadeDuration).getValue());
        assertFalse(shown.switchLoop.isChecked());
        // Switches that were left alone keep their defaults across the restart.
        assertTrue(shown.switchFadeOut.isChecked());
        assertFalse(shown.switchSwapColors.isChecked());
    }

    @Test
    public void theHalfSecondFadeIsKeptAsFiveHundredMilliseconds() {
        MainActivity activity = AppDriver.start();
        FragmentSettings settings = AppDriver.selectTab(activity, 0, FragmentSettings.class);
        // Position 0 on the fade picker means half a second, not zero, so the stored value is not
        // simply the picker value times 1000.
        pick(picker(settings, R.id.numberPickerFadeDuration), 0);
        assertEquals(500, FragmentSettings.getDurationFade(activity));

        FragmentSettings shown = AppDriver.selectTab(AppDriver.start(), 0, FragmentSettings.class);
        // 500 ms maps back to position 0 when the picker is shown again.
        assertEquals(0, picker(shown, R.id.numberPickerFadeDuration).getValue());
    }
}
