/*
 * Robolectric tests of the preview tab, tab 3. The first test plays three photos with a chosen
 * track and checks playback, pause, stop and the track switch, polling a shadowed surface for real
 * frames. The second test checks that moving to tab 0 destroys the view, releases the player and
 * leaves no pending handler callbacks. The third test checks that two photos are refused with a
 * toast.
 */
package com.brisavel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;

import com.brisavel.device.DeviceSurfaceView;
import com.brisavel.slideshow2.AppDriver;
import com.brisavel.slideshow2.MainActivity;
import com.brisavel.slideshow2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FragmentPreviewTest {

    /**
     * Reads the data source the shadow player was given, which the tests compare with track().
     */
    private static DataSource playing(FragmentPreview preview) {
        return shadowOf(preview.mediaPlayer).getDataSource();
    }

    /**
     * Builds the android.resource URI for a raw resource id, which is how the app points the
     * player at bundled music.
     */
    private static DataSource track(int track) {
        return DataSource.toDataSource("android.resource://com.brisavel.slideshow2/" + track);
    }

    @Test
    public void theSlideshowPlaysPausesAndStopsWithItsMusic() throws Exception {
        MainActivity activity = AppDriver.start();
        AppDriver.threePhotos(activity);
        AppDriver.chooseTrack(activity, R.raw.smartsound_american_sunrise_liberty_00_32_01);
        FragmentPreview preview = AppDriver.selectTab(activity, 3, FragmentPreview.class);
        // Three photos give a seek-bar maximum of 3 * 6000 + 2000 = 20000.
        assertEquals(3 * (8000 - 2000) + 2000, preview.seekBar.getMax());

        AppDriver.click(preview, R.id.buttonPlay);
        final DeviceSurfaceView screen = Shadow.extract(preview.slideshowSurfaceView);
        // Polls until the center pixel of the rendered frame is close to red, which shows a photo
        // actually reached the screen.
        AppDriver.await("the first photo on the screen", () -> {
            Bitmap frame = screen.getScreen();
            return frame != null && AppDriver.near(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2), Color.RED);
        });
        // Playback advances in real time, so the test sleeps and then runs the main looper for 200
        // ms so that progress updates land on the seek bar.
        Thread.sleep(300);
        AppDriver.idleFor(200);
        assertTrue(preview.seekBar.getProgress() > 0);
        assertTrue(preview.mediaPlayer.isPlaying());
        assertEquals(track(R.raw.smartsound_american_sunrise_liberty_00_32_01), playing(preview));

        AppDriver.click(preview, R.id.buttonPause);
        assertFalse(preview.mediaPlayer.isPlaying());
        Thread.sleep(100);
        AppDriver.idleFor(200);
        // Progress read after pausing must not move over the next 300 ms.
        int paused = preview.seekBar.getProgress();
        Thread.sleep(300);
        AppDriver.idleFor(200);
        assertEquals(paused, preview.seekBar.getProgress());

        AppDriver.click(preview, R.id.buttonStop);
        AppDriver.idleFor(200);
        // Stop resets the progress to 0.
        assertEquals(0, preview.seekBar.getProgress());

        AppDriver.chooseTrack(activity, R.raw.smartsound_synergy_orbital_00_32_05);
        // chooseTrack leaves the preview tab, which drops the surface; coming back and playing
        // must use the newly chosen track.
        assertNull("leaving the tab drops the slideshow", preview.slideshowSurfaceView);
        preview = AppDriver.selectTab(activity, 3, FragmentPreview.class);
        AppDriver.click(preview, R.id.buttonPlay);
        assertTrue(preview.mediaPlayer.isPlaying());
        assertEquals(track(R.raw.smartsound_synergy_orbital_00_32_05), playing(preview));
        AppDriver.selectTab(activity, 4, FragmentSave.class);
        assertNull(preview.slideshowSurfaceView);
    }

    @Test
    public void aFarTabReleasesThePlayerAndThePollingOfTheViewItDestroys() {
        MainActivity activity = AppDriver.start();
        FragmentPreview preview = AppDriver.selectTab(activity, 3, FragmentPreview.class);
        MediaPlayer player = preview.mediaPlayer;

        // Tab 0 is far enough from tab 3 for the preview's view to be destroyed, not just hidden.
        AppDriver.selectTab(activity, 0, FragmentSettings.class);
        assertNull(preview.getView());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // The handler field is read by reflection to show that no progress polling outlives the
        // destroyed view.
        Handler polling = ReflectionHelpers.getField(preview, "handler");
        assertFalse(polling.hasMessagesOrCallbacks());
    }

    @Test
    public void twoPhotosAreNotEnoughToPlay() throws Exception {
        MainActivity activity = AppDriver.start();
        AppDriver.addPhotos(activity, AppDriver.writePhoto("Camera", "a.jpg", Color.RED, 1000000).getPath(),
                AppDriver.writePhoto("Camera", "b.jpg", Color.GREEN, 2000000).getPath());
        FragmentPreview preview = AppDriver.selectTab(activity, 3, FragmentPreview.class);
        AppDriver.click(preview, R.id.buttonPlay);
        // The toast is the only result: no surface is created.
        assertEquals(activity.getString(R.string.need_three_photos), ShadowToast.getTextOfLatestToast());
        assertNull(preview.slideshowSurfaceView);
    }
}
