/*
 * Robolectric tests that drive the music tab through the AppDriver and StartApp helpers. The first
 * test checks a bundled track: choosing it stores its path, channel count and sample rate in
 * FragmentSettings and starts the player. Repeat taps toggle the player, and leaving the tab or
 * closing the app releases it. The second test writes files into the music folder and picks them
 * through a real MusicPicker via pick(). It checks that an MP3 is kept, a deleted file gives no
 * player, clear resets everything, and a non-MP3 file is refused.
 */
package com.brisavel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brisavel.device.StartApp;
import com.brisavel.picker.MusicPicker;
import com.brisavel.slideshow2.AppDriver;
import com.brisavel.slideshow2.MainActivity;
import com.brisavel.slideshow2.R;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FragmentMusicTest {

    @Test
    public void aBundledTrackIsKeptWithItsFormatAndATapPlaysOrPausesIt() {
        // The controller is kept so the test can later take the activity through pause, stop and
        // destroy.
        ActivityController<MainActivity> controller = StartApp.launch();
        MainActivity activity = controller.get();
        FragmentMusic music = AppDriver.selectTab(activity, 2, FragmentMusic.class);
        // The radio button's view id equals the raw resource id, so the track's button is found by
        // R.raw.
        RadioButton track = (RadioButton) music.getView().findViewById(R.raw.smartsound_blues_to_go_take_it_00_30_03);
        assertEquals(activity.getString(R.string.audio2), track.getText().toString());

        track.performClick();
        AppDriver.idle();
        // A bundled track is stored as "package:raw/name" rather than as a file path, with 1
        // channel at 22050 Hz.
        assertEquals("com.brisavel.slideshow2:raw/smartsound_blues_to_go_take_it_00_30_03", FragmentSettings.getMp3FilePath(activity));
        assertEquals(1, FragmentSettings.getMp3NumChannels(activity));
        assertEquals(22050, FragmentSettings.getMp3SampleRate(activity));
        assertTrue(music.mediaPlayer.isPlaying());
        // The player reads the track through an android.resource URI built from the numeric
        // resource id.
        assertEquals(DataSource.toDataSource("android.resource://com.brisavel.slideshow2/" + R.raw.smartsound_blues_to_go_take_it_00_30_03),
                shadowOf(music.mediaPlayer).getDataSource());

        // A second tap on the selected track pauses it, and a third tap resumes it.
        track.performClick();
        assertFalse(music.mediaPlayer.isPlaying());
        track.performClick();
        assertTrue(music.mediaPlayer.isPlaying());

        AppDriver.selectTab(activity, 3, FragmentPreview.class);
        assertNull("leaving the tab stops the preview", music.mediaPlayer);

        AppDriver.chooseTrack(activity, R.raw.smartsound_blues_to_go_take_it_00_30_03);
        // The reference is kept because the fragment's field may be nulled on shutdown; END state
        // on the kept player shows it was released.
        MediaPlayer player = music.mediaPlayer;
        controller.pause().stop().destroy();
        assertEquals("closing the app stops it too", ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /**
     * Clicks the add button, takes the intent started for a result, and runs a real MusicPicker
     * with it. It clicks the row whose first text line equals title and feeds the picker's result
     * back to the activity. If no row matches, nothing is clicked and the RESULT_OK assertion
     * fails.
     */
    private static void pick(MainActivity activity, FragmentMusic music, String title) {
        AppDriver.click(music, R.id.buttonAddMusic);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        MusicPicker picker = Robolectric.buildActivity(MusicPicker.class, started.intent).setup().get();
        ListView list = picker.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString().equals(title)) {
                shadowOf(list).performItemClick(i);
            }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result goes back with the same intent that was started, so the activity can match it
        // to its request.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Runs whatever the result handling posted to the main looper before the asserts read it.
        AppDriver.idle();
    }

    @Test
    public void aPickedMp3IsKeptAnotherFileIsRefusedAndClearGoesBackToNone() throws Exception {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        MainActivity activity = AppDriver.start();
        // Real MP3 bytes are copied from a raw resource, while voice.wav gets only an 8-byte RIFF
        // header. Scanning then lets the media store list both files.
        try (InputStream in = activity.getResources().openRawResource(R.raw.smartsound_cold_metal_the_bends_00_29_14)) {
            AppDriver.writeFile(new File(folder, "song.mp3"), in.readAllBytes());
        }
        AppDriver.writeFile(new File(folder, "voice.wav"), new byte[] { 'R', 'I', 'F', 'F', 0, 0, 0, 0 });
        AppDriver.scan(activity, folder);
        FragmentMusic music = AppDriver.selectTab(activity, 2, FragmentMusic.class);

        pick(activity, music, "song");
        assertEquals("song.mp3", music.textViewMp3Filename.getText().toString());
        assertTrue(music.textViewMp3Filename.isChecked());
        assertEquals(new File(folder, "song.mp3").getPath(), FragmentSettings.getMp3FilePath(activity));
        // Unlike the bundled track, this MP3 reads as 2 channels at 44100 Hz.
        assertEquals(2, FragmentSettings.getMp3NumChannels(activity));
        assertEquals(44100, FragmentSettings.getMp3SampleRate(activity));
        assertTrue(AppDriver.isShown(music.buttonClearMusic));

        // With the file deleted, neither tap on the filename creates a player, even after the main
        // looper runs.
        new File(folder, "song.mp3").delete();
        music.textViewMp3Filename.performClick();
        assertNull("a file that is gone leaves no player", music.mediaPlayer);
        music.textViewMp3Filename.performClick();
        AppDriver.idle();
        assertNull(music.mediaPlayer);

        // Clear resets the label to "none", empties the stored path and hides its own button.
        AppDriver.click(music, R.id.buttonClearMusic);
        assertEquals(activity.getString(R.string.none), music.textViewMp3Filename.getText().toString());
        assertEquals("", FragmentSettings.getMp3FilePath(activity));
        assertFalse(AppDriver.isShown(music.buttonClearMusic));

        // A refused file shows the not-supported toast, leaves the path empty and stores -1
        // channels.
        pick(activity, music, "voice");
        assertEquals(activity.getString(R.string.file_not_supported), ShadowToast.getTextOfLatestToast());
        assertEquals("", FragmentSettings.getMp3FilePath(activity));
        assertEquals(-1, FragmentSettings.getMp3NumChannels(activity));
        assertEquals(activity.getString(R.string.none), music.textViewMp3Filename.getText().toString());
    }
}
