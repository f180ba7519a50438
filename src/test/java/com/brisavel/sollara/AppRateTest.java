/*
 * Drives the rating prompt through the app's start and through direct calls to AppRate.init, with
 * the launch count and flags that AppRate keeps in SharedPreferences. It reads the latest dialog
 * that Robolectric recorded. One test seeds the stored state so that the app's own start shows the
 * prompt, then declines it. The other counts starts from a fresh store until both thresholds are
 * met.
 */
package com.brisavel.sollara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.brisavel.slideshow2.AppDriver;
import com.brisavel.slideshow2.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRateTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppRate.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void theSeventhStartADayAfterTheFirstAsksForARatingUntilTheUserDeclines() {
        // Six starts, the first of them a day ago.
        prefs().edit().putLong(AppRate.KEY_LAUNCH_COUNT, 6)
                .putLong(AppRate.KEY_DATE_FIRST_LAUNCH, System.currentTimeMillis() - DAY - 1000).commit();

        // Six starts are stored, so this start is the seventh, and the first was a day and a
        // second ago.
        MainActivity activity = AppDriver.start();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Rate Slideshow", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();

        // After the decline, this call opens no new dialog, so the latest one is still the
        // declined prompt.
        AppRate.init(activity, "Slideshow", 1, 7);
        assertSame(prompt, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void noPromptBeforeEnoughLaunchesAndDays() {
        // This start is launch one; the dialog it leaves as latest is the baseline.
        MainActivity activity = AppDriver.start();
        Dialog update = ShadowAlertDialog.getLatestDialog();
        for (int launch = 2; launch <= 6; launch++) {
            AppRate.init(activity, "Slideshow", 0, 7);
        }
        assertSame(update, ShadowAlertDialog.getLatestDialog());
        // The five calls after that first start bring the stored count to six.
        assertEquals(6, prefs().getLong(AppRate.KEY_LAUNCH_COUNT, 0));

        AppRate.init(activity, "Slideshow", 1, 7);
        assertSame("a day has not passed", update, ShadowAlertDialog.getLatestDialog());

        // With no days required, the seventh start shows the prompt, and the never-again flag
        // stays unset.
        AppRate.init(activity, "Slideshow", 0, 7);
        assertNotSame(update, ShadowAlertDialog.getLatestDialog());
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertFalse(prefs().getBoolean(AppRate.KEY_DONT_SHOW_AGAIN, false));
    }
}
