/*
 * Robolectric tests of the output tab, tab 5, against videos written into the public movies folder
 * and scanned into the media store. Two files in the Slideshow folder with different modification
 * times and one clip in another folder show that only the app's folder is listed, newest first.
 * The tests cover playing and sharing a row, deleting with a confirmation, tapping a row whose
 * file is gone, and the empty view updating after a save.
 */
package com.brisavel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brisavel.slideshow2.AppDriver;
import com.brisavel.slideshow2.MainActivity;
import com.brisavel.slideshow2.R;
import com.brisavel.sollara.AlbumUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentOutputTest {
    /**
     * Set by startWithVideos so the tests can check afterwards whether each file still exists.
     */
    File older, newer;

    /** Two videos saved in the app's album and scanned, and one of another app. */
    private MainActivity startWithVideos() throws Exception {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        older = AppDriver.writeFile(new File(movies, "Slideshow/VID_1.mp4"), new byte[] { 1 });
        // Modification times of 1,000,000 and 2,000,000 ms give the two files their order; VID_2
        // is expected at the top.
        older.setLastModified(1000000);
        newer = AppDriver.writeFile(new File(movies, "Slideshow/VID_2.mp4"), new byte[] { 2 });
        newer.setLastModified(2000000);
        // The clip in Other is expected to stay out of the list, which the count of 2 confirms.
        AppDriver.writeFile(new File(movies, "Other/clip.mp4"), new byte[] { 3 });
        MainActivity activity = AppDriver.start();
        // The scan happens after start, so the media store picks up the files.
        AppDriver.scan(activity, movies);
        return activity;
    }

    /**
     * Builds a fresh row view from the adapter rather than using the one on screen; the clicks on
     * its buttons still reach the adapter's listeners.
     */
    private static View row(FragmentOutput output, int position) {
        ListView list = output.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.video_displayname)).getText().toString();
    }

    @Test
    public void theSavedVideosAreListedNewestFirstAndPlayedAndShared() throws Exception {
        MainActivity activity = startWithVideos();
        FragmentOutput output = AppDriver.selectTab(activity, 5, FragmentOutput.class);
        assertEquals(2, output.getListAdapter().getCount());
        assertEquals("VID_2.mp4", name(row(output, 0)));
        assertEquals("VID_1.mp4", name(row(output, 1)));

        View row = row(output, 1);
        // Position 1 is the older video, so the play intent must carry its file URI.
        output.onListItemClick(output.getListView(), row, 1, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(older), play.getData());

        // Share starts a chooser that wraps a SEND intent with type video/mp4 and the file as
        // EXTRA_STREAM.
        row.findViewById(R.id.video_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        assertEquals(Uri.fromFile(older), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAsksFirstAndRemovesTheRowAndTheFile() throws Exception {
        MainActivity activity = startWithVideos();
        FragmentOutput output = AppDriver.selectTab(activity, 5, FragmentOutput.class);

        row(output, 0).findViewById(R.id.video_remove).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.are_you_sure_video), shadowOf(ask).getMessage().toString());
        // Cancelling the dialog keeps both the row and the file.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertEquals(2, output.getListAdapter().getCount());
        assertTrue(newer.exists());

        row(output, 0).findViewById(R.id.video_remove).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(1, output.getListAdapter().getCount());
        assertEquals("VID_1.mp4", name(row(output, 0)));
        assertFalse(newer.exists());
        assertTrue(older.exists());
    }

    @Test
    public void aRowWhoseFileIsGoneCannotBePlayed() throws Exception {
        MainActivity activity = startWithVideos();
        // The file is deleted after scanning, so its row is still listed. Tapping it shows a toast
        // with the name and starts no activity.
        newer.delete();
        FragmentOutput output = AppDriver.selectTab(activity, 5, FragmentOutput.class);
        output.onListItemClick(output.getListView(), row(output, 0), 0, 0);
        AppDriver.idle();
        assertEquals(activity.getString(R.string.could_not_open_video, "VID_2.mp4"), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withNoVideosTheEmptyTextShowsUntilOneIsSaved() throws Exception {
        MainActivity activity = AppDriver.start();
        FragmentOutput output = AppDriver.selectTab(activity, 5, FragmentOutput.class);
        assertEquals(0, output.getListAdapter().getCount());
        TextView empty = (TextView) output.getListView().getEmptyView();
        assertEquals(activity.getString(R.string.output_empty), empty.getText().toString());
        assertTrue(AppDriver.isShown(empty));

        // Saving through the same AlbumUtils calls the app uses refreshes the open list without
        // selecting the tab again.
        File saved = AppDriver.writeFile(AlbumUtils.createVideoFile(activity.getString(R.string.app_name)), new byte[] { 1 });
        AlbumUtils.galleryAddPic(activity, saved);
        AppDriver.idle();
        assertEquals(1, output.getListAdapter().getCount());
        assertEquals(saved.getName(), name(row(output, 0)));
    }
}
