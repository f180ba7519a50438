/*
 * Robolectric tests of saving a slideshow. Each test sets up photos and settings through AppDriver
 * and FragmentSettings, then taps Save to get SaveActivity's intent. startSaving builds
 * SaveActivity from that intent and dismisses its update prompt, and finish joins the worker
 * thread and runs the looper. The successful runs read the output file as raw bytes, which holds
 * the decoded audio followed by whole semi-planar frames. DeviceMediaMuxer.SAMPLES lists each
 * written sample's track and timestamp. Other tests cover swapped colours, refusal, unreadable
 * inputs, codec errors and cancelling.
 */
package com.brisavel.slideshow2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMuxer;
import android.os.Environment;
import android.provider.MediaStore;

import com.brisavel.codecs.MP3toPCM;
import com.brisavel.codecs.PCMtoACC;
import com.brisavel.convert.ARGB2YUV;
import com.brisavel.device.DeviceMediaMuxer;
import com.brisavel.device.StartApp;
import com.brisavel.fragments.FragmentPreview;
import com.brisavel.fragments.FragmentSave;
import com.brisavel.fragments.FragmentSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {
    /**
     * One semi-planar frame is a full Y plane plus interleaved U/V at a quarter of its size: 640 ×
     * 480 × 3 / 2 = 460800 bytes.
     */
    static final int WIDTH = 640, HEIGHT = 480, FRAME_BYTES = WIDTH * HEIGHT * 3 / 2;
    /**
     * A bundled track, used both as the music choice and as raw bytes to compare the audio
     * against.
     */
    static final int TRACK = R.raw.smartsound_american_sunrise_liberty_00_32_01;

    private static File album() {
        // The videos' album: a Slideshow folder under the movies folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Slideshow");
    }

    /** Taps "Save video" on the Save tab and returns the intent that the interstitial's close starts. */
    private static Intent tapSave(MainActivity activity) {
        // Tab index 4 is Save.
        FragmentSave save = AppDriver.selectTab(activity, 4, FragmentSave.class);
        AppDriver.click(save, R.id.buttonEncode);
        // Null when no activity was started, as when saving is refused.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts SaveActivity as the intent asks, past its update prompt. */
    private static ActivityController<SaveActivity> startSaving(Intent intent) {
        ActivityController<SaveActivity> saving = Robolectric.buildActivity(SaveActivity.class, intent).setup();
        // SaveActivity shows the update prompt too; cancelling it lets the work begin.
        StartApp.awaitDialog(saving.get().getString(com.sollara.R.string.updateAppTitle))
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        return saving;
    }

    private static void finish(SaveActivity saving) throws InterruptedException {
        // The thread is null when no work began; up to two minutes is allowed, then idling runs
        // the results that the thread posted, such as toasts and finishing.
        if (saving.thread != null) saving.thread.join(120000);
        AppDriver.idle();
    }

    /** The Y, U and V that the native conversion makes of the colour of the photo's centre. */
    private static byte[] yuvOf(String photo) {
        // 32, 24 is the centre of the 64 x 48 photo, away from any JPEG edge effects.
        int color = BitmapFactory.decodeFile(photo).getPixel(32, 24);
        byte[] yuv = new byte[6];
        // A 2 x 2 block of the one colour gives 6 bytes: four Y values, then one U and V pair at 4
        // and 5.
        ARGB2YUV.convertI420SP(2, 2, yuv, new int[] { color, color, color, color });
        return new byte[] { yuv[0], yuv[4], yuv[5] };
    }

    /** The Y, U and V at the centre of the semi-planar frame at the offset. */
    private static byte[] centreOf(byte[] video, int offset, boolean vFirst) {
        // Chroma starts after the W × H luma plane; the centre's chroma row is H/4 (half of H/2),
        // each chroma row holds W bytes, and the pair starts at W/4 × 2. For 640 x 480 that is
        // offset + 307200 + 76800 + 320 = offset + 384320.
        int uv = offset + WIDTH * HEIGHT + (HEIGHT / 4) * WIDTH + (WIDTH / 4) * 2;
        // Luma is read at row H/2, column W/2 (offset + 153920); vFirst swaps which byte of the
        // pair is taken as U.
        return new byte[] { video[offset + (HEIGHT / 2) * WIDTH + WIDTH / 2], video[uv + (vFirst ? 1 : 0)], video[uv + (vFirst ? 0 : 1)] };
    }

    /** Where the frames start: the first of the whole frames at the file's end that shows the first photo. */
    private static int firstFrame(byte[] video, String firstPhoto, boolean vFirst) {
        // Starting at the remainder aligns each candidate so that the bytes after it are whole
        // frames; the audio before may span several frame lengths, so the search steps a frame at
        // a time until the first photo's colour appears.
        for (int offset = video.length % FRAME_BYTES; offset < video.length; offset += FRAME_BYTES) {
            if (Arrays.equals(yuvOf(firstPhoto), centreOf(video, offset, vFirst))) return offset;
        }
        throw new AssertionError("No frame of the first photo");
    }

    /** The sample at the offset of the MP3's bytes played over and over. */
    private static short sample(byte[] mp3, int offset) {
        // A little-endian 16-bit sample, wrapping around the track's bytes: the low byte is
        // masked, and the high byte's sign carries through the shift. For example, bytes 0x34,
        // 0x12 give 0x1234.
        return (short) ((mp3[offset % mp3.length] & 0xff) | (mp3[(offset + 1) % mp3.length] << 8));
    }

    @Test
    public void thePhotosAndTheMusicAreEncodedIntoAVideoInTheAppsAlbum() throws Exception {
        MainActivity activity = AppDriver.start();
        String[] photos = AppDriver.threePhotos(activity);
        AppDriver.chooseTrack(activity, TRACK);
        // 1500 ms per photo and a 500 ms fade give the 3500 ms total checked below.
        FragmentSettings.setDurationByFrame(activity, 1500);
        FragmentSettings.setDurationFade(activity, 500);

        // Clears the samples recorded by earlier runs, so only this encode is checked.
        DeviceMediaMuxer.SAMPLES.clear();
        Intent intent = tapSave(activity);
        assertEquals(SaveActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(photos, intent.getStringArrayExtra(SaveActivity.PHOTOS_KEY));
        assertEquals(WIDTH, intent.getIntExtra(SaveActivity.VIDEO_WIDTH_KEY, 0));
        assertEquals(HEIGHT, intent.getIntExtra(SaveActivity.VIDEO_HEIGHT_KEY, 0));
        assertEquals(3500, intent.getLongExtra(SaveActivity.TOTAL_TIME_KEY, 0));
        // 44100 Hz stereo is what the audio checks below assume.
        assertEquals(44100, intent.getIntExtra(SaveActivity.SAMPLE_RATE_KEY, 0));
        assertEquals(2, intent.getIntExtra(SaveActivity.NUM_CHANNEL_COUNT_KEY, 0));
        assertTrue(intent.getBooleanExtra(SaveActivity.FADE_OUT_KEY, false));

        SaveActivity saving = startSaving(intent).get();
        finish(saving);
        assertTrue(saving.isFinishing());
        // A successful run ends with full progress and the video opened for viewing.
        assertEquals(100, saving.progressBar.getProgress());
        Intent view = shadowOf(saving).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File video = new File(view.getData().getPath());
        assertEquals(album(), video.getParentFile());
        // The incompatible flag is cleared once the encode completes.
        assertFalse(FragmentSettings.getDeviceIncompatible(activity));
        // The saved video is registered with the media store exactly once, under its file path.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Video.Media.DATA + " = ?", new String[] { video.getPath() }, null)) {
            assertEquals(1, row.getCount());
        }

        byte[] bytes = Files.readAllBytes(video.toPath());
        byte[] mp3;
        try (InputStream in = activity.getResources().openRawResource(TRACK)) {
            mp3 = in.readAllBytes();
        }
        // The audio comes first: the MP3 decoded (the stand-in decoder passes its bytes on), as long as the video.
        assertArrayEquals(mp3, Arrays.copyOf(bytes, mp3.length));
        // The first frame's offset is also the audio's length in bytes.
        int frames = firstFrame(bytes, photos[0], false);
        // 44100 samples × 2 channels × 2 bytes = 176400 bytes a second, so 3.5 s is about 617400
        // bytes, within 0.05 s.
        assertEquals(3.5, frames / (44100 * 2 * 2.0), 0.05);
        // Its last two seconds fade to silence. The fade scales whole samples from an even offset,
        // so an odd length leaves a byte unscaled.
        ByteBuffer pcm = ByteBuffer.wrap(bytes, 0, frames).order(ByteOrder.nativeOrder());
        // Rounds down to an even byte count, so last marks the end of the last whole sample.
        int last = frames & ~1;
        for (int i = 4; i < 1000; i += 2) {
            assertEquals(pcm.getShort(i), sample(mp3, i));
            // The start matches the track unchanged; near the end, the allowed size grows with the
            // distance i from the end, so the last bytes must be close to silence.
            assertTrue(Math.abs(pcm.getShort(last - 2 - i)) <= Math.abs(sample(mp3, last - 2 - i)) * (i / 4 + 1) / 80000 + 1);
        }
        // One second (176400 bytes) before the end is halfway through the two-second fade, so the
        // sample should be about half the track's, within 10% plus one.
        int second = last - 44100 * 2 * 2;
        assertEquals(sample(mp3, second) / 2.0, pcm.getShort(second), Math.abs(sample(mp3, second)) * 0.1 + 1);
        // The video track (0) is timed at 30 frames a second, the audio track (1) by its 3.5 seconds.
        int frame = 0;
        long audioEnd = 0;
        for (long[] sample : DeviceMediaMuxer.SAMPLES) {
            // sample[0] is the track and sample[1] the time in microseconds; video frame n must
            // fall exactly at n × 1000000 / FRAME_RATE, for example 100000 for frame 3.
            if (sample[0] == 0) assertEquals(frame++ * 1000000L / FragmentPreview.FRAME_RATE, sample[1]);
            else audioEnd = Math.max(audioEnd, sample[1]);
        }
        // The latest audio timestamp lands at 3.5 s, within 50 ms.
        assertEquals(3500000, audioEnd, 50000);
        // Then whole frames, from the first photo to the last.
        assertEquals(0, (bytes.length - frames) % FRAME_BYTES);
        // The last frame shows the third photo.
        assertArrayEquals(yuvOf(photos[2]), centreOf(bytes, bytes.length - FRAME_BYTES, false));
        assertArrayEquals(yuvOf(photos[1]), centreOf(bytes, frames + (bytes.length - frames) / 2, false));
    }

    @Test
    public void theSwapColoursSettingPutsVBeforeU() throws Exception {
        MainActivity activity = AppDriver.start();
        String[] photos = AppDriver.threePhotos(activity);
        // Swapped colours store each chroma pair as V then U, so the frames are read with vFirst
        // set.
        FragmentSettings.setSwapColors(activity, true);
        FragmentSettings.setDurationByFrame(activity, 1500);
        FragmentSettings.setDurationFade(activity, 500);

        SaveActivity saving = startSaving(tapSave(activity)).get();
        finish(saving);
        byte[] video = Files.readAllBytes(new File(shadowOf(saving).getNextStartedActivity().getData().getPath()).toPath());
        // With no track chosen, the file holds only frames, so the first photo starts at offset 0.
        assertEquals("no music: only frames", 0, firstFrame(video, photos[0], true));
        assertArrayEquals(yuvOf(photos[2]), centreOf(video, video.length - FRAME_BYTES, true));
    }

    @Test
    public void fewerThanThreePhotosAreRefused() throws Exception {
        MainActivity activity = AppDriver.start();
        // A single photo is below the minimum of three.
        AppDriver.addPhotos(activity, AppDriver.writePhoto("Camera", "a.jpg", Color.RED, 1000000).getPath());
        assertNull(tapSave(activity));
        assertEquals(activity.getString(R.string.need_three_photos), ShadowToast.getTextOfLatestToast());
        // A refusal creates no album folder.
        assertFalse(album().exists());
    }

    @Test
    public void anUnreadablePhotoIsNamed() throws Exception {
        MainActivity activity = AppDriver.start();
        String[] photos = AppDriver.threePhotos(activity);
        // A file of plain text named like a photo, which cannot be decoded.
        AppDriver.addPhotos(activity, AppDriver.writeFile(new File(new File(photos[0]).getParentFile(), "broken.jpg"), "text".getBytes()).getPath());

        SaveActivity saving = startSaving(tapSave(activity)).get();
        finish(saving);
        // The toast names the unreadable file, and no video is left behind.
        assertEquals(activity.getString(R.string.could_not_open_photo, "broken.jpg"), ShadowToast.getTextOfLatestToast());
        assertTrue(saving.isFinishing());
        assertFalse(album().exists());
    }

    @Test
    public void anUnreadableMp3IsReported() throws Exception {
        MainActivity activity = AppDriver.start();
        AppDriver.threePhotos(activity);
        File song = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "song.mp3");
        try (InputStream in = activity.getResources().openRawResource(TRACK)) {
            AppDriver.writeFile(song, in.readAllBytes());
        }
        FragmentSettings.setMp3FilePath(activity, song.getPath());
        Intent intent = tapSave(activity);
        // The file is deleted after the intent is made but before SaveActivity starts, so decoding
        // finds it missing.
        song.delete();

        SaveActivity saving = startSaving(intent).get();
        finish(saving);
        assertEquals(activity.getString(R.string.could_not_open_mp3_file), ShadowToast.getTextOfLatestToast());
        assertFalse(album().exists());
    }

    @Test
    public void theCodecsReportWhatTheyCannotReadOrWriteAndLeaveNoFileOpen() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        File mp3 = new File(folder, "song.mp3");
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(TRACK)) {
            AppDriver.writeFile(mp3, in.readAllBytes());
        }
        // The output goes into a folder that does not exist; the constructor does not throw but
        // keeps the error for getError.
        MP3toPCM decoded = new MP3toPCM(mp3.getPath(), new File(folder, "none/audio.pcm").getPath(), 0, 44100, 2, false);
        assertTrue(decoded.getError() instanceof FileNotFoundException);

        MediaMuxer muxer = new MediaMuxer(new File(folder, "video.mp4").getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // A missing PCM input makes the encoder constructor throw.
        assertThrows(IOException.class, () -> new PCMtoACC(muxer, new File(folder, "none.pcm").getPath(), 44100, 2, 128000));
        // One second of silent 16-bit stereo: 44100 × 2 × 2 = 176400 bytes.
        File pcm = AppDriver.writeFile(new File(folder, "audio.pcm"), new byte[44100 * 2 * 2]);
        // This adds the audio track and starts the muxer, which the next call relies on.
        new PCMtoACC(muxer, pcm.getPath(), 44100, 2, 128000);
        // A started muxer takes no more tracks.
        assertThrows(IllegalStateException.class, () -> new PCMtoACC(muxer, pcm.getPath(), 44100, 2, 128000));
        // Even after the failed constructor call, the PCM file is not left open.
        assertFalse(AppDriver.isOpen(pcm));
    }

    @Test
    public void cancelWhileTheFramesAreWrittenClosesTheVideoAndEndsTheProgress() throws Exception {
        MainActivity activity = AppDriver.start();
        AppDriver.threePhotos(activity);

        ActivityController<SaveActivity> controller = startSaving(tapSave(activity));
        SaveActivity saving = controller.get();
        // Waits until the album holds one file with some bytes, so the cancel lands while frames
        // are being written.
        AppDriver.await("frames in the video", () -> album().listFiles() != null && album().listFiles().length == 1
                && album().listFiles()[0].length() > 0);
        File video = album().listFiles()[0];
        saving.findViewById(R.id.buttonCancelEncode).performClick();
        finish(saving);
        // After a cancel the video file is closed and no viewer is started.
        assertFalse(AppDriver.isOpen(video));
        assertNull(shadowOf(saving).getNextStartedActivity());

        // Progress read after the cancel must not change once the activity is destroyed and five
        // seconds of looper time pass.
        int progress = saving.progressBar.getProgress();
        controller.pause().stop().destroy();
        AppDriver.idleFor(5000);
        assertEquals(progress, saving.progressBar.getProgress());
    }

    @Test
    public void cancelStopsTheWorkAndDeletesTheTemporaryFiles() throws Exception {
        MainActivity activity = AppDriver.start();
        AppDriver.threePhotos(activity);
        AppDriver.chooseTrack(activity, TRACK);

        SaveActivity saving = startSaving(tapSave(activity)).get();
        // Cancelling right after the start stops the worker before any output.
        saving.findViewById(R.id.buttonCancelEncode).performClick();
        finish(saving);
        assertFalse(saving.thread.isAlive());
        assertTrue(saving.isFinishing());
        assertNull(shadowOf(saving).getNextStartedActivity());
        // Both temporary audio files in the cache folder are deleted by the cancel.
        assertFalse(new File(saving.getCacheDir(), "audio.pcm").exists());
        assertFalse(new File(saving.getCacheDir(), "audio_fade.pcm").exists());
        // A cancel clears the incompatible flag, just as a completed encode does.
        assertFalse(FragmentSettings.getDeviceIncompatible(activity));
    }
}
