/*
 * Robolectric tests of how MainActivity starts up and of its menu. A directly built activity shows
 * no tabs until the update check finishes. It may show an update prompt, which
 * StartApp.awaitDialog finds by its title. The tests cover cancelling that prompt, accepting it,
 * configs that ask for nothing, and the diagnostics prompt raised by a leftover incompatible flag.
 * AppDriver.start is used where a test only needs the app past this startup.
 */
package com.brisavel.slideshow2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBar;

import com.brisavel.device.StartApp;
import com.brisavel.fragments.FragmentSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The message that the served config gives for this version and language, shown as the
     * prompt's text.
     */
    static final String SERVED_MESSAGE = "A new version of Slideshow is ready. Update now?";

    @Test
    public void theTabsAppearOnceTheUpdatePromptIsCancelled() {
        // Built directly rather than through AppDriver.start, so the startup prompt is left for
        // the test to answer.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActionBar bar = activity.getSupportActionBar();
        // No tabs exist while the prompt waits for an answer.
        assertEquals(0, bar.getTabCount());

        // The title string comes from the library's resources, not the app's.
        AlertDialog prompt = StartApp.awaitDialog(activity.getString(com.sollara.R.string.updateAppTitle));
        assertEquals(SERVED_MESSAGE, shadowOf(prompt).getMessage().toString());
        // Cancelling the prompt lets the app go on to build its tabs.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();

        // The tab order here matches the indices that the tests pass to AppDriver.selectTab: 0
        // Settings, 1 Photos, 2 Music, 4 Save.
        String[] titles = { "1. Settings", "2. Photos", "3. Music", "4. Preview", "5. Save", "6. Output" };
        assertEquals(titles.length, bar.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], bar.getTabAt(i).getText().toString());
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theUpdateButtonOpensTheServedStoreLinkAndTheNextStartUsesTheStoredConfig() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog prompt = StartApp.awaitDialog(activity.getString(com.sollara.R.string.updateAppTitle));
        // Accepting the update opens the store page and finishes the activity.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.brisavel.slideshow2", store.getDataString());
        assertTrue(activity.isFinishing());

        // A second start shows all six tabs without any prompt being answered, using the config
        // stored by the first start.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(6, next.getSupportActionBar().getTabCount());
    }

    @Test
    public void aConfigWithoutTheUsersLanguageOrForThisVersionAsksForNoUpdate() {
        // The system property names the config server, and each case appends a sub-path to it.
        String served = System.getProperty("sollara.serverHost");
        try {
            for (String config : new String[] { "no-message/", "up-to-date/" }) {
                System.setProperty("sollara.serverHost", served + config);
                ActionBar bar = Robolectric.buildActivity(MainActivity.class).setup().get().getSupportActionBar();
                // Waiting until either tabs or a dialog appear keeps the check below from passing
                // before startup has decided.
                AppDriver.await("the tabs or a prompt", () -> bar.getTabCount() > 0 || !ShadowDialog.getShownDialogs().isEmpty());
                assertTrue(config, ShadowDialog.getShownDialogs().isEmpty());
                assertEquals(6, bar.getTabCount());
            }
        } finally {
            // Restored in finally so that later tests reach the usual config even if an assertion
            // fails.
            System.setProperty("sollara.serverHost", served);
        }
    }

    @Test
    public void theMenuRatesSharesAndShowsMoreApps() {
        MainActivity activity = AppDriver.start();

        // The rate item opens the app's store page.
        shadowOf(activity).clickMenuItem(R.id.menu_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.brisavel.slideshow2", rate.getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real share intent in its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Slideshow"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.brisavel.slideshow2"));

        // The third menu item opens a store search.
        shadowOf(activity).clickMenuItem(R.id.menu_plus);
        assertEquals("market://search?q=com.brisavel", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anEncodeThatNeverFinishedAsksOnceToSendDiagnostics() {
        MainActivity first = AppDriver.start();
        // Leaves the incompatible flag set, as if an encode had started and never reached its end.
        FragmentSettings.setDeviceIncompatible(first, true);

        // Built directly so that the startup dialog about video encoding can be found, rather than
        // the update prompt.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog prompt = StartApp.awaitDialog(next.getString(R.string.video_encoding));
        assertEquals(next.getString(R.string.send), prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(next.getString(R.string.not_send), prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The flag is already cleared while the prompt is up, so a later start asks no more.
        assertFalse(FragmentSettings.getDeviceIncompatible(next));

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // Choosing send does not finish the main activity.
        assertFalse(next.isFinishing());
    }
}
